/*
 * Builds a text of available space for every storage volume and shows it in a message titled with
 * the available string. The volume at the activity's external storage path is named by its own
 * description, the others by the file name of their path, and describeStorage supplies each space
 * figure.
 */
package com.ralvera.filecopy;

import android.view.View;

import java.util.Iterator;
import java.util.List;

import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.StorageRootsProvider;
import com.ralvera.als.helpers.StorageVolume;

class StorageInfoClickListener implements android.view.View.OnClickListener {
	final LauncherStorageAdapter adapter;

	StorageInfoClickListener(LauncherStorageAdapter adapter){
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		List volumes = StorageRootsProvider.getVolumes(adapter.context);
		StringBuilder message = new StringBuilder();

		Iterator iterator = volumes.iterator();
		while (iterator.hasNext()) {
			StorageVolume volume = (StorageVolume)iterator.next();
			// The primary volume gets no leading newline, so it reads as its own first line only
			// when the provider lists it first.
			if (volume.path.equals(adapter.activity.externalStoragePath)) {
				message.append(volume.describe());
				message.append(": "+adapter.activity.describeStorage(adapter.activity.externalStoragePath));
			} else {
				// Every other volume starts on a new line and is named by FileUtil.getFileName of
				// its path.
				message.append(""+'\n'+FileUtil.getFileName(volume.path));
				message.append(": "+adapter.activity.describeStorage(volume.path));
			}
		}
		adapter.activity.showMessage(adapter.activity.getString(R.string.available), message.toString());
	}
}
