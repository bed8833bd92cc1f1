/*
 * Gets the progress messages FileUtil posts once copyFiles passes this handler to startProgress. A
 * Handler built without a Looper argument binds to the Looper of the thread that creates it.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class LocalToLocalCopyProgressHandler extends Handler {

	final LocalToLocalCopyTask task;

	LocalToLocalCopyProgressHandler(LocalToLocalCopyTask task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg) {
		// arg1 is taken as the whole progress value, with no base added, unlike DropboxToNetCopyProgressHandler.
		task.progressDialog.setProgress(msg.arg1);
	}
}
