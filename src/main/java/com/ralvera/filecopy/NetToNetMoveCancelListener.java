/*
 * Cancel button handler for NetToNetMoveTask's dialog: marks the job's session cancelled, then
 * cancels the task with thread interruption.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class NetToNetMoveCancelListener implements DialogInterface.OnClickListener {
	final NetToNetMoveTask task;
	
	NetToNetMoveCancelListener(NetToNetMoveTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.job.session.setCancelled(true);
		task.cancel(true);
	}
}
