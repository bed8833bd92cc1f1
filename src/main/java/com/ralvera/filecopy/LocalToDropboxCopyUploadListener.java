/*
 * One listener per upload turns bytes sent into a percentage of the whole copy on the shared
 * dialog. It reads all its state from the task, and stops the current request once the task is
 * cancelled.
 */
package com.ralvera.filecopy;

class LocalToDropboxCopyUploadListener extends com.dropbox.client2.ProgressListener {

	final LocalToDropboxCopyTask task;

	LocalToDropboxCopyUploadListener(LocalToDropboxCopyTask task) {
		this.task = task;
	}

	@Override
	public void onProgress(long bytes, long total) {

		// After a cancel it calls uploadRequest.abort() instead of updating the bar.
		if (task.isCancelled()) {
			task.uploadRequest.abort();
		} else {

			// For example, 3 MB finished plus 1 MB of the current file out of 8 MB gives 50.
			int percent = (int) (100.0 * ((double) (task.uploadedBytes + bytes) / task.totalSize));
			if (percent > task.lastPercent) {
				task.lastPercent = percent;
				task.progressDialog.setProgress(task.lastPercent);
			}
		}
	}
}
