package com.ralvera.filecopy;

import android.content.DialogInterface;

class UploadCancelListener implements DialogInterface.OnClickListener {

	final UploadTask2 task;

	UploadCancelListener(UploadTask2 task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This only marks the task, and UploadProgressListener2 reacts on its next callback.
		task.cancel(true);

	}

}
