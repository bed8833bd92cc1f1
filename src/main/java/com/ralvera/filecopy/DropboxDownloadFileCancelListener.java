/*
 * Negative-button handler on the download dialog that cancels the DropboxDownloadFileTask it was
 * given, which then runs onCancelled instead of opening the file.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

//click cancel download

class DropboxDownloadFileCancelListener implements
		DialogInterface.OnClickListener {

	final DropboxDownloadFileTask task;

	DropboxDownloadFileCancelListener(DropboxDownloadFileTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel(true) also interrupts the worker thread; the read loop stops on its isCancelled
		// check.
		task.cancel(true);
	}
}
