/*
 * Handler created with DropboxToNetCopyTask and bound to the looper of the thread that builds that
 * task. It turns the upload progress that the session posts into dialog updates.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class DropboxToNetCopyProgressHandler extends Handler {

	final DropboxToNetCopyTask task;

	DropboxToNetCopyProgressHandler(DropboxToNetCopyTask task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg) {
		// arg1 carries the upload share, which is shown added to the download percent.
		task.baseProgress = msg.arg1;
		task.progressDialog.setProgress(task.lastPercent + task.baseProgress);
	}
}
