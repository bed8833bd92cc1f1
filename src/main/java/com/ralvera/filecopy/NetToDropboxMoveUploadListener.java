/*
 * Receives upload progress for NetToDropboxMoveTask. Once the task is cancelled it aborts the
 * upload and empties uploadedPaths. Otherwise it raises the task's upload percentage and redraws
 * the dialog.
 */
package com.ralvera.filecopy;

import com.dropbox.client2.ProgressListener;

class NetToDropboxMoveUploadListener extends ProgressListener {

	final NetToDropboxMoveTask owner;

	NetToDropboxMoveUploadListener(NetToDropboxMoveTask owner) {
		this.owner = owner;
	}

	@Override
	public void onProgress(long bytes, long total) {
		// cancel aborts the upload and empties uploadedPaths
		if(owner.isCancelled()) {
			owner.uploadRequest.abort();
			owner.uploadedPaths.clear();
		} else {
			// e.g. 50 done plus 25 of a 200 total gives 37 percent
			int percent = (int) (100.0 * ((double) (owner.uploadedSize + bytes) / owner.totalSize));
			// The percentage is stored and drawn only when it rises, so progress never moves
			// backwards within a run.
			if (percent > owner.reportedPercent) {
				owner.reportedPercent = percent;
				owner.progressDialog.setProgress(owner.currentPercent + owner.reportedPercent);
			}
		}
	}

}
