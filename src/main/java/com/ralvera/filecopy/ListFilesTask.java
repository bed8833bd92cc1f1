/*
 * Lists one folder on a background thread and loads the result into the fragment. onPreExecute
 * shows the scanning indicator. doInBackground builds one StorageClass per folder entry and sorts
 * them with the fragment's comparator. onPostExecute hides the indicator, replaces fragment.items
 * and calls refreshList.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;
import android.view.View;

import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;

import java.util.Collections;
import java.util.List;

class ListFilesTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object... params) {
		return process((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showFiles((List) result);
	}

	ListFilesTask(FileBrowserFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected void onPreExecute() {
		// The scanning indicator shows while the task runs.
		fragment.scanningLayout.setVisibility(View.VISIBLE);
	}

	protected List process(String... paths) {
		// Only the first path is listed; any others are ignored.
		return listDirectory(paths[0]);
	}

	protected void showFiles(List files) {
		fragment.scanningLayout.setVisibility(View.GONE);
		fragment.items.clear();
		fragment.items.addAll(files);
		fragment.refreshList();
	}

	private List listDirectory(String path) {
		java.io.File[] files = new java.io.File(path)
				.listFiles();
		// Set on the background thread before the entries are built, even when the folder cannot
		// be read.
		fragment.currentPath = path;
		java.util.ArrayList entries = new java.util.ArrayList();
		// listFiles returns null for a path that is not a readable folder; the list then stays
		// empty and an empty folder is shown.
		if (files != null)
			for (int i = 0;; i++) {
				if (i < files.length) {
					StorageClass entry = new StorageClass();
					java.io.File file = files[i];
					if (file.isDirectory()) {
						// Type 2 marks a folder and 3 a file; only files get displayName, which
						// holds their length in bytes.
						entry.type = 2;
						entry.icon = fragment
								.getDrawableSafe(R.drawable.ic_launcher_folder);
					} else {
						entry.type = 3;
						int iconId = FileIcon.getIcon(FileUtil
								.getExtension(file.getName()))
								.intValue();
						entry.icon = fragment.getDrawableSafe(iconId);
						entry.displayName = file.length();
					}
					entry.created = file.lastModified();
					entry.id = file.getName();
					entry.description = file.getPath();
					entries.add(entry);
					continue;
				}
				break;
			}
		Collections.sort(entries, fragment.comparator);
		return entries;
	}

	final FileBrowserFragment fragment;
}
