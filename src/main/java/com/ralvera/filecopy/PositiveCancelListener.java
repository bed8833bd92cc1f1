package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Sets the controller's cancelled flag first, then cancels the task with interruption.
 */
class PositiveCancelListener implements DialogInterface.OnClickListener {

	final DownloadUploadTask task;
	
	PositiveCancelListener(DownloadUploadTask task){
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.listener.setCancelled(true);
		task.cancel(true);
	}
	
}
