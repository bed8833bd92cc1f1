package com.ralvera.filecopy;

class UploadProgressListener extends com.dropbox.client2.n {
	final UploadTask task;

	UploadProgressListener(UploadTask task) {
		this.task = task;
	}

	@Override
	public void a(long bytes, long total) {
		// On cancel, calls dropboxApi.a() and empties uploadedPaths, so the final deleteLocalAll
		// gets nothing.
		if (task.isCancelled()) {
			task.dropboxApi.a();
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
