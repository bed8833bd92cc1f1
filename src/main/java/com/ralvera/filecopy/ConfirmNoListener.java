/*
 * Click handler for the No button; it passes the dialog's target request code back to the target
 * fragment through onActivityResult.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.content.DialogInterface;

class ConfirmNoListener implements DialogInterface.OnClickListener {

	final ConfirmDialog parent;

	ConfirmNoListener(ConfirmDialog parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Sends RESULT_CANCELED with no data. ConfirmYesListener sends RESULT_OK.
		parent.getTargetFragment().onActivityResult(parent.getTargetRequestCode(), Activity.RESULT_CANCELED, null);
	}
}
