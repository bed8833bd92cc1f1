/*
 * The host's client receives this handler during NetZipTask's downloads, where progress is
 * measured against the byte total from copyFiles.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class NetZipProgressHandler extends Handler {

	final NetZipTask task;

	NetZipProgressHandler(NetZipTask host) {
		super();
		this.task = host;
	}

	@Override
	public void handleMessage(Message msg) {
		// arg1 is applied as the absolute bar position, not as an increment.
		task.progressDialog.setProgress(msg.arg1);
	}
}
