package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class DownloadProgressHandler extends Handler {
    final DownloadFileTask2 task;

    DownloadProgressHandler(DownloadFileTask2 task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        this.task.progressDialog.setProgress(msg.arg1);
    }
}
