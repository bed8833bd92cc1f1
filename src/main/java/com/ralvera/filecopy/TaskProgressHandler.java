package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class TaskProgressHandler extends Handler {
    final ZipMoveTask task;

    TaskProgressHandler(ZipMoveTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.arg1 is taken as the progress value for the move dialog.
        task.progressDialog.setProgress(msg.arg1);
    }
}
