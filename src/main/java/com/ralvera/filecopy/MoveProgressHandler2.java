package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class MoveProgressHandler2 extends Handler {
	final MoveFilesTask2 task;
	
	MoveProgressHandler2(MoveFilesTask2 task) {
		this.task = task;
	}
	
	@Override
	public void handleMessage(Message msg) {
		task.progressDialog.setProgress(msg.arg1);
	}
}
