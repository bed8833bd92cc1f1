/*
 * Receives progress messages posted through the job's session and sets the move dialog's progress
 * to arg1.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class NetToLocalMoveProgressHandler extends Handler {
	final NetToLocalMoveTask task;
	
	NetToLocalMoveProgressHandler(NetToLocalMoveTask task) {
		this.task = task;
	}
	
	@Override
	public void handleMessage(Message msg) {
		task.progressDialog.setProgress(msg.arg1);
	}
}
