package com.ralvera.filecopy;

import android.app.Activity;
import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {

	final MessageDialog2 parent;

	NegativeClickListener(MessageDialog2 parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Sends RESULT_OK with no data to the target fragment. PositiveClickListener sends RESULT_CANCELED.
		parent.getTargetFragment().onActivityResult(parent.getTargetRequestCode(), Activity.RESULT_OK, null);
	}
}
