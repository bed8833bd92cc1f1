/*
 * Runs on the handler's thread and turns message code 1 into a call to the activity's refresh;
 * every other code is ignored.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class ConfigureMessageHandler extends Handler {
	final NextDriveConfigureActivity activity;
	
	ConfigureMessageHandler(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				activity.refresh();
				break;
		}
	}
}
