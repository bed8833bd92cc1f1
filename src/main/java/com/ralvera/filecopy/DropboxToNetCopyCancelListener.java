/*
 * Listener for the Cancel button of the Dropbox-to-network copy dialog. It stops the task through
 * both the session flag and AsyncTask.cancel.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DropboxToNetCopyCancelListener implements DialogInterface.OnClickListener {

	final DropboxToNetCopyTask task;

	DropboxToNetCopyCancelListener(DropboxToNetCopyTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The session flag is set as well, so work running through the session sees the cancel,
		// not only the isCancelled checks.
		task.owner.session.setCancelled(true);
		task.cancel(true);
	}

}
