package com.ralvera.filecopy;

class DropboxProgressListener2 extends com.dropbox.client2.n {
	final DropboxUnlockTask task;
	
	DropboxProgressListener2(DropboxUnlockTask task) {
		this.task = task;
	}

	/**
	 * Once the task is cancelled, transfer.a() is called in place of updating. Otherwise
	 * baseOffset plus bytes is measured against totalBytes.
	 */
	@Override
	public void a(long bytes, long total) {
		if (task.isCancelled()) {
			task.transfer.a();
		} else {
			int percent = (int)(100.0*((double)(task.baseOffset+bytes)/task.totalBytes));
			if (percent > task.reportedPercent) {
				task.reportedPercent = percent;
				task.progressDialog.setProgress(task.reportedPercent);
			}
		}
	}

}
