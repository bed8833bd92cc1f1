/*
 * Cancel button handler for the unlock progress dialog: it sets the cancel flag in FileUtil and
 * then cancels the LocalUnlockTask it was built with.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

import com.ralvera.als.helpers.FileUtil;

class LocalUnlockCancelListener implements DialogInterface.OnClickListener {
	final LocalUnlockTask task;
	
	LocalUnlockCancelListener(LocalUnlockTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The FileUtil flag is set as well as cancelling the task, since the copy runs inside
		// FileUtil.
		FileUtil.setCancelled(true);
		task.cancel(true);
	}

}
