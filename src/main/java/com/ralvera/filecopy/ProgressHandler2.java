package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class ProgressHandler2 extends Handler {
    final DownloadTask task;

    ProgressHandler2(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
    	// Shows lastPercent plus arg1, so 50 and 30 show 80.
    	task.messageOffset = msg.arg1;
        task.progressDialog.setProgress(task.lastPercent + task.messageOffset);
    }
}
