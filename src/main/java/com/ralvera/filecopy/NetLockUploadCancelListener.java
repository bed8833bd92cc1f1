/*
 * Handles a click on a dialog button and stops a running NetLockTask. It touches the client that
 * belongs to the task's owner before it calls the task itself, and it ignores the dialog and
 * button arguments.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Sets the cancelled flag, then cancels the task with interruption.
 */
class NetLockUploadCancelListener implements DialogInterface.OnClickListener {

	final NetLockTask task;
	
	NetLockUploadCancelListener(NetLockTask task){
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.apiClient.setCancelled(true);
		task.cancel(true);
	}
	
}
