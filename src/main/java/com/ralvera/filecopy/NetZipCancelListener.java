/*
 * Handles the cancel button of NetZipTask's dialogs. Cancelling ends the task in onCancelled
 * instead of finishTask.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class NetZipCancelListener implements DialogInterface.OnClickListener {

	final NetZipTask task;
	
	NetZipCancelListener(NetZipTask task) {
		super();
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Flags the client so running transfers stop, then interrupts the task's thread.
		task.host.apiClient.setCancelled(true);
		task.cancel(true);
	}
}
