/*
 * Handles the negative button of the copy progress dialog. It raises the session's cancelled flag
 * and cancels the task with interruption. The copy loop checks that state through isCancelled.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class NetToDropboxCopyCancelListener implements DialogInterface.OnClickListener {

	final NetToDropboxCopyTask owner;

	NetToDropboxCopyCancelListener(NetToDropboxCopyTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// stops a running download; a running upload is aborted by NetToDropboxCopyUploadListener
		owner.machine.session.setCancelled(true);
		owner.cancel(true);
	}
	
};
