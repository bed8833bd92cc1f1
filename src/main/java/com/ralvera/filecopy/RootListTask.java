package com.ralvera.filecopy;

import android.os.AsyncTask;

import com.ralvera.als.helpers.StorageVolume;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the list of storage roots shown when the device has more than one root.
 */
class RootListTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object... params) {
		return loadRoots((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object params0) {
		showRoots((List) params0);
	}

	RootListTask(FileBrowserFragment paramFileBrowserFragment) {
		fragment = paramFileBrowserFragment;
	}

	@Override
	protected void onPreExecute() {
		// Shows the scanning indicator (View.VISIBLE) until showRoots hides it.
		fragment.scanningLayout.setVisibility(0);
	}

	protected List loadRoots(Void... paramArrayOfVoid) {
		return listRoots();
	}

	protected void showRoots(List paramList) {
		fragment.scanningLayout.setVisibility(8);
		fragment.items.clear();
		fragment.items.addAll(paramList);
		fragment.refreshList();
	}

	private List listRoots() {
		ArrayList localArrayList = new ArrayList();
		for (Iterator iterator = fragment.roots.iterator(); iterator.hasNext();) {
			StorageVolume localVolume = (StorageVolume) iterator.next();
			StorageClass localInfo = new StorageClass();
			java.io.File file = new java.io.File(localVolume.name);
			localInfo.type = 2;
			localInfo.icon = fragment.getDrawableSafe(R.drawable.ic_launcher_folder);
			localInfo.created = file.lastModified();
			// The external storage root is labelled with its volume description; other roots show
			// their folder name.
			if (localVolume.name.equals(fragment.externalStoragePath))
				localInfo.id = localVolume.describe();
			else
				localInfo.id = file.getName();
			// description keeps the full path, which onListItemClick opens.
			localInfo.description = file.getPath();
			localArrayList.add(localInfo);
		}

		return localArrayList;
	}

	final FileBrowserFragment fragment;
}
