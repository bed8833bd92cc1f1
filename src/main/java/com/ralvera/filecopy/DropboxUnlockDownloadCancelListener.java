/*
 * Cancel-button handler for a DropboxUnlockTask dialog. A click asks the task to stop,
 * interrupting its worker thread, and does nothing else.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * The download loop checks isCancelled() once per buffer.
 */
class DropboxUnlockDownloadCancelListener implements DialogInterface.OnClickListener {
	final DropboxUnlockTask task;
	
	DropboxUnlockDownloadCancelListener(DropboxUnlockTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.cancel(true);
	}

}
