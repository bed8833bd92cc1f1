/*
 * Timer task that posts message code 1 to the activity's handler, so the refresh runs on the
 * handler's thread instead of the timer's.
 */
package com.ralvera.filecopy;

import android.os.Message;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {
	final NextDriveConfigureActivity activity;
	
	RefreshTimerTask(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Message message = activity.handler.obtainMessage(1);
		activity.handler.sendMessage(message);
	}
}
