/*
 * Handler bound to the looper of the thread that builds DropboxToNetMoveTask. It adds the upload
 * share it receives to the task's download percent on the dialog.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

class DropboxToNetMoveProgressHandler extends Handler {
    final DropboxToNetMoveTask task;

    DropboxToNetMoveProgressHandler(DropboxToNetMoveTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
    	// Shows lastPercent plus arg1, so 50 and 30 show 80.
    	task.messageOffset = msg.arg1;
        task.progressDialog.setProgress(task.lastPercent + task.messageOffset);
    }
}
