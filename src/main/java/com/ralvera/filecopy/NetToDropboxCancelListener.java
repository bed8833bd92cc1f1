package com.ralvera.filecopy;

import android.content.DialogInterface;

class NetToDropboxCancelListener implements DialogInterface.OnClickListener {

	final NetToDropboxCopyTask owner;

	NetToDropboxCancelListener(NetToDropboxCopyTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// stops a running download; a running upload is aborted by NetToDropboxUploadListener
		owner.machine.session.setCancelled(true);
		owner.cancel(true);
	}
	
};
