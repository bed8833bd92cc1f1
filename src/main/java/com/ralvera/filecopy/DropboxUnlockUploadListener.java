/*
 * Bridges the Dropbox client's upload progress callbacks to a DropboxUnlockTask. It reads and
 * writes the task's shared fields so the dialog shows progress over the whole transfer.
 */
package com.ralvera.filecopy;

class DropboxUnlockUploadListener extends com.dropbox.client2.ProgressListener {
	final DropboxUnlockTask task;
	
	DropboxUnlockUploadListener(DropboxUnlockTask task) {
		this.task = task;
	}

	/**
	 * Once the task is cancelled, transfer.abort() is called in place of updating. Otherwise
	 * baseOffset plus bytes is measured against totalBytes.
	 */
	@Override
	public void onProgress(long bytes, long total) {
		if (task.isCancelled()) {
			task.transfer.abort();
		} else {
			// With baseOffset 1,000, bytes 500 and totalBytes 2,000, this gives 75.
			int percent = (int)(100.0*((double)(task.baseOffset+bytes)/task.totalBytes));
			if (percent > task.reportedPercent) {
				task.reportedPercent = percent;
				task.progressDialog.setProgress(task.reportedPercent);
			}
		}
	}

}
