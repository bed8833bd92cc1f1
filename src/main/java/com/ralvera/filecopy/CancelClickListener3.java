package com.ralvera.filecopy;

import android.content.DialogInterface;

class CancelClickListener3 implements DialogInterface.OnClickListener {

	final FileTransferTask task;
	
	CancelClickListener3(FileTransferTask task) {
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
