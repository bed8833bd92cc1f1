package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * The download loop checks isCancelled() once per buffer.
 */
class ProgressCancelListener implements DialogInterface.OnClickListener {
	final DropboxUnlockTask task;
	
	ProgressCancelListener(DropboxUnlockTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.cancel(true);
	}

}
