/*
 * Sets the task's progress dialog to the value carried by each message, on the looper the handler
 * was created on.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class LocalLockProgressHandler extends Handler {
    final LocalLockTask task;

    LocalLockProgressHandler(LocalLockTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.arg1 is taken as the progress value for the move dialog.
        task.progressDialog.setProgress(msg.arg1);
    }
}
