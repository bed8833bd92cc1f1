package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Sets the cancelled flag, then cancels the task with interruption.
 */
class NegativeCancelListener implements DialogInterface.OnClickListener {

	final DownloadUploadTask task;
	
	NegativeCancelListener(DownloadUploadTask task){
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.listener.setCancelled(true);
		task.cancel(true);
	}
	
}
