/*
 * Connects the upload dialog's cancel button to the copy task. After cancel(true), the task's
 * isCancelled checks end its loops and onCancelled releases its locks.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class LocalToDropboxCopyCancelListener implements DialogInterface.OnClickListener {

	final LocalToDropboxCopyTask task;

	LocalToDropboxCopyCancelListener(LocalToDropboxCopyTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This only marks the task, and LocalToDropboxCopyUploadListener reacts on its next callback.
		task.cancel(true);

	}

}
