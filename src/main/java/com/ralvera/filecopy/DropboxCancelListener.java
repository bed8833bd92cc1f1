package com.ralvera.filecopy;

import android.content.DialogInterface;

class DropboxCancelListener implements DialogInterface.OnClickListener {

	final DropboxMoveTask2 task;

	DropboxCancelListener(DropboxMoveTask2 task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// raises the download flag; a running upload is aborted by DropboxUploadListener
		task.owner.session.setCancelled(true);
		task.cancel(true);
	}
	
};
