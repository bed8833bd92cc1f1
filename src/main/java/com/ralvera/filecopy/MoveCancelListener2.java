package com.ralvera.filecopy;

import android.content.DialogInterface;

class MoveCancelListener2 implements DialogInterface.OnClickListener {
	final MoveFilesTask2 task;
	
	MoveCancelListener2(MoveFilesTask2 task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.job.session.setCancelled(true);
		task.cancel(true);
	}
}
