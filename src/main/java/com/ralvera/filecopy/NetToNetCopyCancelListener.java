/*
 * Cancel button handler for NetToNetCopyTask's progress dialog: one press marks the owner's
 * session cancelled, then cancels the task with thread interruption.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class NetToNetCopyCancelListener implements DialogInterface.OnClickListener{
	final NetToNetCopyTask task;

	NetToNetCopyCancelListener(NetToNetCopyTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The session flags are set as well as the task being cancelled, because the copy loop
		// checks isCancelled only between items.
		task.owner.session.setCancelled(true);
		task.cancel(true);
	}

}
