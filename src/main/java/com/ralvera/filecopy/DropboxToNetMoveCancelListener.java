/*
 * Listener for the Cancel button of the Dropbox-to-network move dialog. It stops both the task and
 * session work through the shared controller session.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DropboxToNetMoveCancelListener implements DialogInterface.OnClickListener {
    final DropboxToNetMoveTask task;

    DropboxToNetMoveCancelListener(DropboxToNetMoveTask task) {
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
