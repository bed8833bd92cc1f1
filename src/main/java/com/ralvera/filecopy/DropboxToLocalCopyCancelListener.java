/*
 * Listener for the Cancel button of the Dropbox-to-local copy dialog. A click cancels the task it
 * was built with, so that task ends through onCancelled instead of onPostExecute.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DropboxToLocalCopyCancelListener implements DialogInterface.OnClickListener {
	final DropboxToLocalCopyTask task;

	DropboxToLocalCopyCancelListener(DropboxToLocalCopyTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel(true) also interrupts the worker thread. The copy loops poll isCancelled() as
		// well.
		task.cancel(true);
	}
}
