/*
 * Upload progress listener for DropboxToDropboxCopyTask. It writes the task's currentPercent and
 * progress dialog directly, and it reaches the running upload through the task's uploadRequest
 * field.
 */
package com.ralvera.filecopy;

import com.dropbox.client2.ProgressListener;

class DropboxToDropboxCopyUploadListener extends ProgressListener {
	final DropboxToDropboxCopyTask task;

	DropboxToDropboxCopyUploadListener(DropboxToDropboxCopyTask task) {
		this.task = task;
	}

	/**
	 * bytes is added to bytesDone, the bytes of earlier uploads, so this share reaches 50 once
	 * everything is uploaded.
	 */
	@Override
	public void onProgress(long bytes, long max) {
		// Once cancelled, the bar stops moving and uploadRequest.abort() is called instead.
		if (task.isCancelled()) {
			task.uploadRequest.abort();
		} else {
			// Example: totalBytes 1000 (500 doubled), bytesDone 0 and bytes 250 give 25, and with
			// basePercent 50 the dialog shows 75.
			int progress = (int) ((double) (task.bytesDone + bytes) / task.totalBytes * 100);
			if (progress > task.currentPercent) {
				task.currentPercent = progress;
				task.progressDialog.setProgress(task.basePercent
						+ task.currentPercent);
			}
		}
	}
}
