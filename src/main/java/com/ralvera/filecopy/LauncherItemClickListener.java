/*
 * Opens the file browser for the tapped storage, except that a Dropbox entry (type 2) with no
 * linked account starts Dropbox authentication instead. The browser gets the tapped index and the
 * activity's whole storage list, and is started for a result with request code 2.
 */
package com.ralvera.filecopy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ralvera.als.helpers.DropboxUtil;

class LauncherItemClickListener implements AdapterView.OnItemClickListener {
	final LauncherActivity activity;

	LauncherItemClickListener(LauncherActivity activity){
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Only an unlinked Dropbox entry is diverted; a linked Dropbox entry, a drive or internal
		// storage all open the browser.
		if (((StorageClass)activity.storages.get(position)).type==2&&!DropboxUtil.isLinked())
			DropboxUtil.startAuth(activity.context);
		else {
			Intent intent = new Intent(activity.context, MainActivity.class);

			Bundle bundle = new Bundle();
			bundle.putInt("index", position);
			bundle.putParcelableArrayList("storages", activity.storages);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, 2);
		}
	}
}
