/*
 * Dialog click listener whose onClick is empty, for buttons that need no action beyond the
 * dialog's own handling.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
	final LauncherActivity activity;

	EmptyDialogClickListener(LauncherActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
