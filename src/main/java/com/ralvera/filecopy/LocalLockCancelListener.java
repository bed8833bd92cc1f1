/*
 * Cancel button of LocalLockTask's moving dialog. It stops both the task and FileUtil's copy, and
 * cancel(true) also interrupts the worker thread.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

import com.ralvera.als.helpers.FileUtil;

class LocalLockCancelListener implements DialogInterface.OnClickListener {
	final LocalLockTask task;

    LocalLockCancelListener(LocalLockTask task) {
		this.task = task;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Sets FileUtil's cancel flag before cancelling. onPreExecute clears it for the next
        // copy.
        FileUtil.setCancelled(true);
        task.cancel(true);
    }
}
