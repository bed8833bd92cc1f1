/*
 * Handles the cancel button of the moving dialog that NetUnlockTask shows during upload. It flags
 * the shared client and cancels the task, and the upload's IOException handler then removes the
 * partial remote file.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Upload counterpart of NetUnlockDownloadCancelListener: sets the upload cancel flag, then cancels the task.
 */
class NetUnlockUploadCancelListener implements android.content.DialogInterface.OnClickListener {

   private final NetUnlockTask task;

   NetUnlockUploadCancelListener(NetUnlockTask task) {
      this.task = task;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      task.controller.apiClient.setCancelled(true);
      task.cancel(true);
   }

}
