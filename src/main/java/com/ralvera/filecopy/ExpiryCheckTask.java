package com.ralvera.filecopy;

import android.os.Message;

import java.util.TimerTask;

class ExpiryCheckTask extends TimerTask {
	final LauncherActivity activity;

	ExpiryCheckTask(LauncherActivity _a){
		this.activity = _a;
	}

	@Override
	public void run() {
		Message msg = activity.handler.obtainMessage(1);
		activity.handler.sendMessage(msg);
	}		
}
