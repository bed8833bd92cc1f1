/*
 * Negative-button handler for the delete confirmation dialog; its click does nothing, so
 * cancelling deletes nothing.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener{
	final DeleteConfirmDialog dialog;

	DeleteCancelListener(DeleteConfirmDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		return;
	}
}
