/*
 * Handles the cancel button of NetUnzipTask's download dialog. It flags the UnzipManager's shared
 * client and cancels the task with interruption, so the task ends in onCancelled.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class NetUnzipCancelListener implements DialogInterface.OnClickListener {
   final NetUnzipTask task;
   
   NetUnzipCancelListener(NetUnzipTask task) {
      this.task = task;
   }
   
  @Override
  public void onClick(DialogInterface dialog, int button) {

        // The host flag is set as well as the task cancelled, since the download runs inside the
        // host's call.
        task.parent.apiClient.setCancelled(true);
        task.cancel(true);
  }

}
