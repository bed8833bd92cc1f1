/*
 * Passes progress messages to the unlock task's dialog, which must already exist when the first
 * message arrives.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * Bound to the looper of the thread that builds the task; sets the bar to arg1.
 */
class LocalUnlockProgressHandler extends Handler {
	final LocalUnlockTask task;
	
	LocalUnlockProgressHandler(LocalUnlockTask task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message message) {
		task.progressDialog.setProgress(message.arg1);
	}

}
