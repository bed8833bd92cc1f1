/*
 * Runs as a timer task that posts message code 1 to the launcher activity's handler, so each timer
 * tick is processed on the handler's thread.
 */
package com.ralvera.filecopy;

import android.os.Message;

import java.util.TimerTask;

class StaleStorageCheckTask extends TimerTask {
	final LauncherActivity activity;

	StaleStorageCheckTask(LauncherActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		Message msg = activity.handler.obtainMessage(1);
		activity.handler.sendMessage(msg);
	}		
}
