/*
 * Handler for the Cancel button of the lock code dialog. Its click does nothing, so cancelling
 * only closes the dialog and sends no result to the target fragment.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class LockCodeCancelListener implements DialogInterface.OnClickListener {

	final LockCodeDialogFragment fragment;
	
	LockCodeCancelListener(LockCodeDialogFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
}
