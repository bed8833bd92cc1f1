/*
 * Cancel-button handler for a DropboxLockTask: it flags the task cancelled, asking AsyncTask to
 * interrupt its worker, and then calls the task's onCancelled itself.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DropboxLockUploadCancelListener implements DialogInterface.OnClickListener {
	final DropboxLockTask task;

	DropboxLockUploadCancelListener(DropboxLockTask task) {
		this.task = task;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.cancel(true);
        // Also runs onCancelled at once, without waiting for the background loop.
        task.onCancelled();
    }
}
