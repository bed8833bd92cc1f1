package com.ralvera.filecopy;

import android.content.DialogInterface;

class CopyCancelListener2 implements DialogInterface.OnClickListener {
	final FileCopyTask task;

	CopyCancelListener2(FileCopyTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel(true) also interrupts the worker thread. The copy loops poll isCancelled() as
		// well.
		task.cancel(true);
	}
}
