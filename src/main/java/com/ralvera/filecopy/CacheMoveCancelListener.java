package com.ralvera.filecopy;

import android.content.DialogInterface;

class CacheMoveCancelListener implements DialogInterface.OnClickListener {
	final CacheMoveFilesTask task;
	
	CacheMoveCancelListener(CacheMoveFilesTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.job.session.setCancelled(true);
		task.cancel(true);
	}
}
