package com.ralvera.filecopy;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
	final LauncherActivity activity;

	EmptyDialogClickListener(LauncherActivity _a){
		this.activity = _a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
