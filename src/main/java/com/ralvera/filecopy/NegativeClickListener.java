package com.ralvera.filecopy;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {

	final MessageDialog2 parent;

	NegativeClickListener(MessageDialog2 parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Sends resultCode -1 with no data to the target fragment. The positive button sends 0.
		parent.getTargetFragment().onActivityResult(parent.getTargetRequestCode(), -1, null);
	}
}
