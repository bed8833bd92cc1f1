/*
 * Cancel-button handler for LocalToLocalMoveTask. The task clears the FileUtil flag in
 * onPreExecute, and cancel(true) makes moveFiles stop before further entries and skip
 * deleteLocalAll.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

import com.ralvera.als.helpers.FileUtil;

class LocalToLocalMoveCancelListener implements DialogInterface.OnClickListener {

	final LocalToLocalMoveTask owner;

	LocalToLocalMoveCancelListener(LocalToLocalMoveTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// raises the FileUtil flag, then cancels; onCancelled replaces onPostExecute
		FileUtil.setCancelled(true);
		owner.cancel(true);
	}
	
};
