/*
 * Handles the negative button of the move progress dialog. It raises the session's cancelled flag
 * and cancels the task with interruption, which the move loop checks through isCancelled.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class NetToDropboxMoveCancelListener implements DialogInterface.OnClickListener {

	final NetToDropboxMoveTask task;

	NetToDropboxMoveCancelListener(NetToDropboxMoveTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// raises the download flag; a running upload is aborted by NetToDropboxMoveUploadListener
		task.owner.session.setCancelled(true);
		task.cancel(true);
	}
	
};
