/*
 * Lists one Dropbox folder in the background for DropboxBrowserFragment. It shows the scanning
 * layout, fetches the folder's metadata and turns each child into a StorageClass sorted by the
 * fragment's comparator. It then replaces the fragment's items and calls refreshList.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;
import android.view.View;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//AsyncTask - load folder
class LoadFolderTask extends AsyncTask<Object, List, List> {

	final DropboxBrowserFragment owner;

	LoadFolderTask(DropboxBrowserFragment dropboxBrowserFragment) {
		owner = dropboxBrowserFragment;
	}

	@Override
	protected void onPreExecute() {
		owner.scanningLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected List doInBackground(Object... params) {

		// currentPath is updated before the fetch, so it changes even if the listing fails.
		owner.currentPath = ((String) params[0]);
		List entries = null;
		try {
			com.dropbox.client2.DropboxAPI.Entry metadata = DropboxUtil.api.metadata(
					owner.currentPath, 0, null, true, null);

			StorageClass item = null;
			entries = new ArrayList();
			for (final com.dropbox.client2.DropboxAPI.Entry entry : (List<com.dropbox.client2.DropboxAPI.Entry>) metadata.contents) {
				item = new StorageClass();
				// Folders get type 2 and a folder icon. Files get type 3, an icon chosen by
				// extension and entry.bytes in displayName. Both keep the name in id and the full
				// path in description.
				if (entry.isDir) {
					item.type = 2;
					item.icon = owner
							.getDrawableSafe(R.drawable.ic_launcher_folder);
				} else {
					item.type = 3;
					item.icon = owner.getDrawableSafe(FileIcon
							.getIcon(FileUtil.getExtension(entry.fileName())).intValue());
					item.displayName = entry.bytes;
				}
				item.created = com.dropbox.client2.RESTUtility.parseDate(entry.modified).getTime();
				item.id = entry.fileName();
				item.description = entry.path;

				entries.add(item);
			}

			Collections.sort(entries, owner.comparator);
		} catch (com.dropbox.client2.exception.DropboxException e) {
			e.printStackTrace();
			// A failed fetch returns null instead of a partial list.
			entries = null;
		}
		return entries;
	}

	@Override
	protected void onPostExecute(List result) {
		owner.scanningLayout.setVisibility(View.GONE);

		// Items are cleared even when result is null. A failed listing therefore shows an empty
		// list and leaves initialLoad true, so firstLoad can list again.
		owner.items.clear();
		if (result != null) {
			owner.items.addAll(result);
			if (owner.initialLoad) {
				owner.initialLoad = false;
			}
		}
		owner.refreshList();
	}
}
