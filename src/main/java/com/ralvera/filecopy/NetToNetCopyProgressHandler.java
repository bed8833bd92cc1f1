/*
 * Created as a field of NetToNetCopyTask on the thread that builds the task; copyAll registers it
 * with the owner's session, which sends it progress values during transfers.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * Moves progress values sent through the session onto the copy dialog; arg1 is the new progress
 * value.
 */
class NetToNetCopyProgressHandler extends Handler{
	final NetToNetCopyTask task;

	NetToNetCopyProgressHandler(NetToNetCopyTask task) {
		this.task = task;
	}
	
	@Override
	public void handleMessage(Message msg) {
		task.progressDialog.setProgress(msg.arg1);
	}
}
