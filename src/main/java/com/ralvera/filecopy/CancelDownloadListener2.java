package com.ralvera.filecopy;

import android.content.DialogInterface;

class CancelDownloadListener2 implements DialogInterface.OnClickListener {
    final DownloadTask task;

    CancelDownloadListener2(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Flags the session as well as the task, so work running through the session also sees the
        // cancel.
        task.controller.session.setCancelled(true);
        task.cancel(true);
    }
}
