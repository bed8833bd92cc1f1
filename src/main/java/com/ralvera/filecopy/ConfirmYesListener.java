/*
 * Click handler for the Yes button; it hands the target request code to the target fragment's
 * onActivityResult, so that fragment can tell which dialog answered.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.content.DialogInterface;

class ConfirmYesListener implements DialogInterface.OnClickListener {

	final ConfirmDialog parent;

	ConfirmYesListener(ConfirmDialog parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Sends RESULT_OK with no data to the target fragment. ConfirmNoListener sends RESULT_CANCELED.
		parent.getTargetFragment().onActivityResult(parent.getTargetRequestCode(), Activity.RESULT_OK, null);
	}
}
