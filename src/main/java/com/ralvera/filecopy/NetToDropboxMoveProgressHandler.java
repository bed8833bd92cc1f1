/*
 * Installed as the move session's progress handler. It stores each message's arg1 as
 * currentPercent and shows it added to reportedPercent in the task's dialog.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * keeps the latest arg1 and shows it added to the upload percentage
 */
class NetToDropboxMoveProgressHandler extends Handler {

	final NetToDropboxMoveTask owner;

	NetToDropboxMoveProgressHandler(NetToDropboxMoveTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(android.os.Message msg) {
		owner.currentPercent = msg.arg1;
		owner.progressDialog.setProgress(owner.currentPercent + owner.reportedPercent);
	}
	
}
