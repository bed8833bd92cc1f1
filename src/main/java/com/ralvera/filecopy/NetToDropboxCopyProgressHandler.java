/*
 * Installed as the copy session's progress handler. It copies each message's arg1 into the owning
 * task and redraws that task's shared progress dialog.
 */
package com.ralvera.filecopy;

import android.os.Handler;

/**
 * keeps the latest arg1 and shows it added to the upload percentage
 */
class NetToDropboxCopyProgressHandler extends Handler {

	final NetToDropboxCopyTask owner;

	NetToDropboxCopyProgressHandler(NetToDropboxCopyTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(android.os.Message msg) {
		owner.downloadPercent = msg.arg1;
		owner.progressDialog.setProgress(owner.downloadPercent + owner.uploadPercent);
	}
	
}
