/*
 * Connects the move dialog's cancel button to LocalToDropboxMoveTask. After cancel(true), the
 * task's loop checks stop further entries and onCancelled releases the locks.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class LocalToDropboxMoveCancelListener implements DialogInterface.OnClickListener {
    final LocalToDropboxMoveTask task;

    LocalToDropboxMoveCancelListener(LocalToDropboxMoveTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the task is cancelled. LocalToDropboxMoveUploadListener sees it on its next callback.
        task.cancel(true);
    }
}
