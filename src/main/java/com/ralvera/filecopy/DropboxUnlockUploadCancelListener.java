/*
 * Cancel-button handler that stops the DropboxUnlockTask it was built with and interrupts its
 * worker, whichever button value the click carries.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DropboxUnlockUploadCancelListener implements DialogInterface.OnClickListener {
	final DropboxUnlockTask task;
	
	DropboxUnlockUploadCancelListener(DropboxUnlockTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Also calls onCancelled() directly, releasing locks and refreshing at once.
		task.cancel(true);
		task.onCancelled();
	}

}
