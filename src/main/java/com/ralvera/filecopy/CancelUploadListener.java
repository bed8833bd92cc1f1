package com.ralvera.filecopy;

import android.content.DialogInterface;

class CancelUploadListener implements DialogInterface.OnClickListener {
    final UploadTask task;

    CancelUploadListener(UploadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the task is cancelled. UploadProgressListener sees it on its next callback.
        task.cancel(true);
    }
}
