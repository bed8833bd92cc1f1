/*
 * Moves download progress onto the task's dialog. The arg1 of each message it receives becomes the
 * dialog's progress value.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class NetDownloadFileProgressHandler extends Handler {
    final NetDownloadFileTask task;

    NetDownloadFileProgressHandler(NetDownloadFileTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        this.task.progressDialog.setProgress(msg.arg1);
    }
}
