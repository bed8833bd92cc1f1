/*
 * Handles the cancel button for a NetToLocalCopyTask. It raises the job session's cancelled flag,
 * then cancels the task with interruption.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class NetToLocalCopyCancelListener implements DialogInterface.OnClickListener {
	final NetToLocalCopyTask task;
	
	NetToLocalCopyCancelListener(NetToLocalCopyTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.job.session.setCancelled(true);
		task.cancel(true);
	}
}
