package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Cancels with interruption; the download loop notices it after the current block.
 */
class CancelUnzipListener implements DialogInterface.OnClickListener {


   final UnzipTask task;

   CancelUnzipListener(UnzipTask task) {
      this.task = task;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      task.cancel(true);
   }

}
