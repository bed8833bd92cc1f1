/*
 * On message 1, removes drive entries whose created time is more than 8 seconds old from the
 * launcher's storage list, refreshing the list after each removal.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class StaleStorageHandler extends Handler {
	final LauncherActivity activity;

	StaleStorageHandler(LauncherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 1:
			// Walks the list backwards so removing index i does not shift the entries still to be
			// checked.
			for (int i=activity.storages.size()-1;i>-1;i--) {
				if (((StorageClass)activity.storages.get(i)).type==1) {// Drive
					// drop drives not heard from for more than 8 seconds
					if ((System.currentTimeMillis()-((StorageClass)activity.storages.get(i)).created)>8000) {
						activity.storages.remove(i);
						activity.refreshStorages();
					}
				}
			}
			break;
		}
	}

}
