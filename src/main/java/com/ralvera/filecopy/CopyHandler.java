package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class CopyHandler extends Handler {
	final CopyTask3 task;

	CopyHandler(CopyTask3 task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg) {
		task.progressDialog.setProgress(msg.arg1);
	}
}
