/*
 * moveFiles hands this handler to FileUtil through startProgress, which runs after onPreExecute
 * has created progressDialog.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * bound to the Looper of the thread creating the task; arg1 sets dialog progress
 */
class LocalToLocalMoveProgressHandler extends Handler {

	final LocalToLocalMoveTask owner;

	LocalToLocalMoveProgressHandler(LocalToLocalMoveTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		owner.progressDialog.setProgress(msg.arg1);
	}
	
}
