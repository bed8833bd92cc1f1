package com.ralvera.filecopy;

import android.content.DialogInterface;

class DropboxCancelListener implements DialogInterface.OnClickListener {

	final DropboxMoveTask2 owner;

	DropboxCancelListener(DropboxMoveTask2 owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// raises the download flag; a running upload is aborted by DropboxUploadListener
		owner.session.session.setCancelled(true);
		owner.cancel(true);
	}
	
};
