package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * Carries progress from a worker thread; arg1 goes to the task's dialog unchanged.
 */
class NetLockProgressHandler extends Handler {

	final NetLockTask task;
	
	NetLockProgressHandler(NetLockTask task){
		this.task = task;
	}
	
	@Override
	public void handleMessage(Message msg){
		task.progressDialog.setProgress(msg.arg1);
	}
}
