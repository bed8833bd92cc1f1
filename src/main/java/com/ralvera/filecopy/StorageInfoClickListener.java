package com.ralvera.filecopy;

import android.view.View;

import java.util.Iterator;
import java.util.List;

import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.StorageRootsProvider;
import com.ralvera.als.helpers.StorageVolume;

class StorageInfoClickListener implements android.view.View.OnClickListener {
	final LauncherStorageAdapter adapter;

	StorageInfoClickListener(LauncherStorageAdapter _a){
		this.adapter = _a;
	}

	@Override
	public void onClick(View arg0) {
		List volumes = StorageRootsProvider.getVolumes(adapter.context);
		StringBuilder message = new StringBuilder();

		Iterator iv = volumes.iterator();
		while (iv.hasNext()) {
			StorageVolume v = (StorageVolume)iv.next();
			if (v.name.equals(adapter.activity.activeName)) {
				message.append(v.describe());
				message.append(": "+adapter.activity.describeStorage(adapter.activity.activeName));
			} else {
				message.append(""+'\n'+FileUtil.getFileName(v.name));
				message.append(": "+adapter.activity.describeStorage(v.name));
			}
		}
		adapter.activity.showMessage(adapter.activity.getString(R.string.available), message.toString());
	}
}
