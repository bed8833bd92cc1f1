/*
 * Cancel-button handler on the lock task's download dialog that calls cancel(true) on the
 * DropboxLockTask it holds.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DropboxLockDownloadCancelListener implements DialogInterface.OnClickListener {
	final DropboxLockTask task;

	DropboxLockDownloadCancelListener(DropboxLockTask task) {
		this.task = task;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The background loops notice this only at their next isCancelled check.
        this.task.cancel(true);
    }
}
