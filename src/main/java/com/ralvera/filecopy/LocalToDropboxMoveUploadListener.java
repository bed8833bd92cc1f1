/*
 * Progress listener for each upload of a move. While the task runs, it turns bytes sent into a
 * percentage of the whole move and only ever moves the dialog bar forward. It changes only fields
 * of the task, which every upload's listener shares.
 */
package com.ralvera.filecopy;

class LocalToDropboxMoveUploadListener extends com.dropbox.client2.ProgressListener {
	final LocalToDropboxMoveTask task;

	LocalToDropboxMoveUploadListener(LocalToDropboxMoveTask task) {
		this.task = task;
	}

	@Override
	public void onProgress(long bytes, long total) {
		// On cancel, calls uploadRequest.abort() and empties uploadedPaths, so the final deleteLocalAll
		// gets nothing.
		if (task.isCancelled()) {
			task.uploadRequest.abort();
			task.uploadedPaths.clear();
		} else {
			// Finished files plus bytes of the current file, over the summed size. bytesDone 30,
			// bytes 20 and totalBytes 200 give 25. The total argument is not used.
			int percent = (int) (100 * ((double) (task.bytesDone + bytes) / task.totalBytes));
			if (percent > task.lastPercent) {
				task.lastPercent = percent;
				task.progressDialog.setProgress(task.lastPercent);
			}
		}
	}
}
