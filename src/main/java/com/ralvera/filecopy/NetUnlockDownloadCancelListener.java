/*
 * Handles the cancel button of the download dialog that NetUnlockTask.updateProgress builds. It
 * flags the controller's shared client as cancelled, then cancels the task with interruption,
 * which ends the run in onCancelled.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Sets the download cancel flag in the options, then cancels the task with interruption.
 */
class NetUnlockDownloadCancelListener implements DialogInterface.OnClickListener {

   private final NetUnlockTask task;

   NetUnlockDownloadCancelListener(NetUnlockTask task){
      this.task = task;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      task.controller.apiClient.setCancelled(true);
      task.cancel(true);
   }

}
