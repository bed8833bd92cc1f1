package com.ralvera.filecopy;

import android.content.DialogInterface;

class CancelTaskListener implements DialogInterface.OnClickListener {
	final SyncFileTask task;

	CancelTaskListener(SyncFileTask task) {
		this.task = task;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The background loops notice this only at their next isCancelled check.
        this.task.cancel(true);
    }
}
