/*
 * Turns the fragment's storage volumes into folder entries on a background thread and shows them,
 * using the same indicator and refill steps as ListFilesTask. Unlike that task, it does not sort
 * the entries and leaves currentPath untouched.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;
import android.view.View;

import com.ralvera.als.helpers.StorageVolume;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RootListTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object... params) {
		return loadRoots((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showRoots((List) result);
	}

	RootListTask(FileBrowserFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected void onPreExecute() {
		// Shows the scanning indicator until showRoots hides it.
		fragment.scanningLayout.setVisibility(View.VISIBLE);
	}

	protected List loadRoots(Void... params) {
		return listRoots();
	}

	protected void showRoots(List roots) {
		fragment.scanningLayout.setVisibility(View.GONE);
		fragment.items.clear();
		fragment.items.addAll(roots);
		fragment.refreshList();
	}

	private List listRoots() {
		ArrayList entries = new ArrayList();
		for (Iterator iterator = fragment.roots.iterator(); iterator.hasNext();) {
			StorageVolume volume = (StorageVolume) iterator.next();
			StorageClass entry = new StorageClass();
			java.io.File file = new java.io.File(volume.path);
			entry.type = 2;
			entry.icon = fragment.getDrawableSafe(R.drawable.ic_launcher_folder);
			entry.created = file.lastModified();
			// The external storage volume is labelled by describe(); every other volume gets its
			// folder name.
			if (volume.path.equals(fragment.externalStoragePath))
				entry.id = volume.describe();
			else
				entry.id = file.getName();
			// The volume path, which onListItemClick opens as a folder when the entry is chosen.
			entry.description = file.getPath();
			entries.add(entry);
		}

		return entries;
	}

	final FileBrowserFragment fragment;
}
