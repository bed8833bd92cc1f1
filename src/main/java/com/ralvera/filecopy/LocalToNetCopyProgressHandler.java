/*
 * Moves the copy dialog's progress bar to each message's arg1 value, on the looper of the thread
 * that built the task.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class LocalToNetCopyProgressHandler extends Handler {
	final LocalToNetCopyTask task;

	LocalToNetCopyProgressHandler(LocalToNetCopyTask task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg) {
		task.progressDialog.setProgress(msg.arg1);
	}
}
