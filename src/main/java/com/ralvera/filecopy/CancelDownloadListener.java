package com.ralvera.filecopy;

import android.content.DialogInterface;

//click cancel download

class CancelDownloadListener implements
		DialogInterface.OnClickListener {

	final DownloadFileTask task;

	CancelDownloadListener(DownloadFileTask downloadfiletask) {
		task = downloadfiletask;
	}
	
	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		// cancel(true) also interrupts the worker thread; the read loop stops on its isCancelled
		// check.
		task.cancel(true);
	}
}
