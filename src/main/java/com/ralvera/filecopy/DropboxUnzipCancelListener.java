/*
 * Negative-button handler for the DropboxUnzipTask download dialog. After a click the task ends
 * through onCancelled, so finishUnzip never runs.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Cancels with interruption; the download loop notices it after the current block.
 */
class DropboxUnzipCancelListener implements DialogInterface.OnClickListener {


   final DropboxUnzipTask task;

   DropboxUnzipCancelListener(DropboxUnzipTask task) {
      this.task = task;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      task.cancel(true);
   }

}
