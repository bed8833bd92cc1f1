package com.ralvera.filecopy;

import android.app.Activity;
import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {

	final MessageDialog2 parent;

	PositiveClickListener(MessageDialog2 parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Sends RESULT_CANCELED with no data. NegativeClickListener sends RESULT_OK.
		parent.getTargetFragment().onActivityResult(parent.getTargetRequestCode(), Activity.RESULT_CANCELED, null);
	}
}
