package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class CacheMoveProgressHandler extends Handler {
	final CacheMoveFilesTask task;
	
	CacheMoveProgressHandler(CacheMoveFilesTask task) {
		this.task = task;
	}
	
	@Override
	public void handleMessage(Message msg) {
		task.progressDialog.setProgress(msg.arg1);
	}
}
