package com.ralvera.filecopy;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {

	final MessageDialog2 parent;

	PositiveClickListener(MessageDialog2 parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Sends resultCode 0 with no data. The negative button sends -1.
		parent.getTargetFragment().onActivityResult(parent.getTargetRequestCode(), 0, null);
	}
}
