/*
 * Receives upload progress for NetToDropboxCopyTask. Once the task is cancelled it aborts the
 * running upload. Otherwise it raises the task's upload percentage and redraws the dialog.
 */
package com.ralvera.filecopy;

import com.dropbox.client2.ProgressListener;

class NetToDropboxCopyUploadListener extends ProgressListener {

	final NetToDropboxCopyTask owner;

	NetToDropboxCopyUploadListener(NetToDropboxCopyTask owner) {
		this.owner = owner;
	}

	@Override
	public void onProgress(long bytes, long total) {
		if(owner.isCancelled()) {
			owner.uploadRequest.abort();
		} else {
			// e.g. 50 done plus 25 of a 200 total gives 37 percent
			int percent = (int) (100.0 * ((double) (owner.uploadedSize + bytes) / owner.totalSize));
			// The percentage is stored and drawn only when it rises, so it never goes back down
			// within a run.
			if (percent > owner.uploadPercent) {
				owner.uploadPercent = percent;
				owner.progressDialog.setProgress(owner.downloadPercent + owner.uploadPercent);
			}
		}
	}

}
