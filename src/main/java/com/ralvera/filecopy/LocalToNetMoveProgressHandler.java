/*
 * Feeds the byte progress that the session reports during uploads into the move task's dialog, so
 * the dialog must exist before any message arrives.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * bound to the Looper of the thread creating the task; arg1 sets dialog progress
 */
class LocalToNetMoveProgressHandler extends Handler {

	final LocalToNetMoveTask owner;

	LocalToNetMoveProgressHandler(LocalToNetMoveTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		owner.progressDialog.setProgress(msg.arg1);
	}
	
}
