package com.ralvera.filecopy;

import android.os.AsyncTask;

import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;

import java.util.Collections;
import java.util.List;

/**
 * Lists one directory off the UI thread, then replaces the fragment's items with the sorted
 * result.
 */
class ListFilesTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object... params) {
		return process((String[]) params);
	}

	@Override
	protected void onPostExecute(Object params0) {
		showFiles((List) params0);
	}

	ListFilesTask(FileBrowserFragment paramFileBrowserFragment) {
		fragment = paramFileBrowserFragment;
	}

	@Override
	protected void onPreExecute() {
		// 0 is View.VISIBLE and 8 is View.GONE, so the scanning indicator shows while the task
		// runs.
		fragment.scanningLayout.setVisibility(0);
	}

	protected List process(String... paramArrayOfString) {
		String str = paramArrayOfString[0];
		return listDirectory(str);
	}

	protected void showFiles(List paramList) {
		fragment.scanningLayout.setVisibility(8);
		fragment.items.clear();
		fragment.items.addAll(paramList);
		fragment.refreshList();
	}

	private List listDirectory(String paramString) {
		java.io.File[] arrayOfFile = new java.io.File(paramString)
				.listFiles();
		// currentPath is updated even when listFiles returns null, for example for an unreadable
		// folder. The list then comes back empty.
		fragment.currentPath = paramString;
		java.util.ArrayList localArrayList = new java.util.ArrayList();
		if (arrayOfFile != null)
			for (int i = 0;; i++) {
				if (i < arrayOfFile.length) {
					StorageClass localInfo = new StorageClass();
					java.io.File localFile = arrayOfFile[i];
					if (localFile.isDirectory()) {
						localInfo.type = 2;
						localInfo.icon = fragment
								.getDrawableSafe(R.drawable.ic_launcher_folder);
					} else {
						localInfo.type = 3;
						int j = FileIcon.getIcon(FileUtil
								.getExtension(localFile.getName()))
								.intValue();
						localInfo.icon = fragment.getDrawableSafe(j);
						// Only files carry a size; displayName holds the byte length, which the
						// adapter formats.
						localInfo.displayName = localFile.length();
					}
					localInfo.created = localFile.lastModified();
					localInfo.id = localFile.getName();
					localInfo.description = localFile.getPath();
					localArrayList.add(localInfo);
					continue;
				}
				break;
			}
		Collections.sort(localArrayList, fragment.comparator);
		return localArrayList;
	}

	final FileBrowserFragment fragment;
}
