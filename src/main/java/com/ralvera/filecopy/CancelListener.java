package com.ralvera.filecopy;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
	final CopyTask3 task;

	CancelListener(CopyTask3 task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The session flag stops a running upload; the task flag ends the copy loop.
		task.owner.session.setCancelled(true);
		task.cancel(true);
	}
}
