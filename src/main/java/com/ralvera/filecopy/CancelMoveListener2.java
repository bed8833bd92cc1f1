package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Upload counterpart of CancelUnlockListener: sets the upload cancel flag, then cancels the task.
 */
class CancelMoveListener2 implements android.content.DialogInterface.OnClickListener {

   private final UnlockTask task;

   CancelMoveListener2(UnlockTask task) {
      this.task = task;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      task.controller.options.setCancelled(true);
      task.cancel(true);
   }

}
