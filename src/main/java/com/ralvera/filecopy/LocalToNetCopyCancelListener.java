/*
 * Handles the Cancel button on the copy progress dialog by stopping both the session's running
 * transfer and the LocalToNetCopyTask this listener was built with.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class LocalToNetCopyCancelListener implements DialogInterface.OnClickListener {
	final LocalToNetCopyTask task;

	LocalToNetCopyCancelListener(LocalToNetCopyTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The session flag stops a running upload; the task flag ends the copy loop.
		task.owner.session.setCancelled(true);
		task.cancel(true);
	}
}
