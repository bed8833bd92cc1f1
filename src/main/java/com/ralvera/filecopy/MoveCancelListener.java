package com.ralvera.filecopy;

import android.content.DialogInterface;

import com.ralvera.als.helpers.FileUtil;

class MoveCancelListener implements DialogInterface.OnClickListener {

	final MoveFilesTask owner;

	MoveCancelListener(MoveFilesTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// raises the FileUtil flag, then cancels; onCancelled replaces onPostExecute
		FileUtil.setCancelled(true);
		owner.cancel(true);
	}
	
};
