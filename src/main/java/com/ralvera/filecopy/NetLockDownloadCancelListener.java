package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Sets the controller's cancelled flag first, then cancels the task with interruption.
 */
class NetLockDownloadCancelListener implements DialogInterface.OnClickListener {

	final NetLockTask task;
	
	NetLockDownloadCancelListener(NetLockTask task){
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.apiClient.setCancelled(true);
		task.cancel(true);
	}
	
}
