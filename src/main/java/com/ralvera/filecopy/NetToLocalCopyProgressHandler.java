/*
 * Sets the task's progress dialog straight to each message's arg1, on the thread of the looper
 * this handler is bound to.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class NetToLocalCopyProgressHandler extends Handler {
	final NetToLocalCopyTask task;
	
	NetToLocalCopyProgressHandler(NetToLocalCopyTask task) {
		this.task = task;
	}
	
	@Override
	public void handleMessage(Message msg) {
		task.progressDialog.setProgress(msg.arg1);
	}
}
