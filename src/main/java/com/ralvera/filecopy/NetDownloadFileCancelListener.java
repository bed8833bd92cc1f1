/*
 * Stops a running NetDownloadFileTask when the progress dialog's negative button is pressed.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * 取消下载处理 @see{NetDownloadFileTask}
 */
class NetDownloadFileCancelListener implements DialogInterface.OnClickListener {
    final NetDownloadFileTask task;

    NetDownloadFileCancelListener(NetDownloadFileTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Flags the shared client as cancelled, then interrupts the task. The next task's
        // onPreExecute clears the flag again.
        this.task.fragment.networkClient.setCancelled(true);
        this.task.cancel(true);
    }
}
