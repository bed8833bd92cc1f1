/*
 * Handles a tap on a Dropbox row's settings icon: starts Dropbox authentication while no account
 * is linked, otherwise asks the launcher activity to open Dropbox.
 */
package com.ralvera.filecopy;

import android.view.View;

import com.ralvera.als.helpers.DropboxUtil;

class CloudClickListener implements View.OnClickListener {
	final LauncherStorageAdapter adapter;

	CloudClickListener(LauncherStorageAdapter adapter){
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		if (!DropboxUtil.isLinked())
			DropboxUtil.startAuth(adapter.context);
		else
			adapter.activity.openDropbox();
	}
}
