package com.ralvera.filecopy;

import android.view.View;

import com.ralvera.als.helpers.DropboxUtil;

class CloudClickListener implements View.OnClickListener {
	final LauncherStorageAdapter adapter;

	CloudClickListener(LauncherStorageAdapter _a){
		this.adapter = _a;
	}

	@Override
	public void onClick(View arg0) {
		if (!DropboxUtil.isLinked())
			DropboxUtil.startAuth(adapter.context);
		else
			adapter.activity.openDropbox();
	}
}
