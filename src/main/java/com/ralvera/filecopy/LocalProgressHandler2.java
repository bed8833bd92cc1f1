package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class LocalProgressHandler2 extends Handler {

	final CopyLocalTask task;

	LocalProgressHandler2(CopyLocalTask task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg) {
		// arg1 is taken as the whole progress value, with no base added, unlike ProgressHandler6.
		task.progressDialog.setProgress(msg.arg1);
	}
}
