/*
 * Handles the cancel button of the local copy dialog. LocalToLocalCopyTask lowers the FileUtil
 * flag again in onPreExecute, so a cancel here does not carry into the next run.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

import com.ralvera.als.helpers.FileUtil;

class LocalToLocalCopyCancelListener implements DialogInterface.OnClickListener {

	final LocalToLocalCopyTask task;

	LocalToLocalCopyCancelListener(LocalToLocalCopyTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This sets FileUtil's own cancel flag for code that reads it, and cancel(true) stops the
		// loops at their isCancelled checks.
		FileUtil.setCancelled(true);
		task.cancel(true);
	}

}
