/*
 * Cancel button handler for NetToLocalMoveTask's dialog: marks the job's session cancelled, then
 * cancels the task with thread interruption.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class NetToLocalMoveCancelListener implements DialogInterface.OnClickListener {
	final NetToLocalMoveTask task;
	
	NetToLocalMoveCancelListener(NetToLocalMoveTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.job.session.setCancelled(true);
		task.cancel(true);
	}
}
