package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Sets the download cancel flag in the options, then cancels the task with interruption.
 */
class CancelUnlockListener implements DialogInterface.OnClickListener {

   private final UnlockTask task;

   CancelUnlockListener(UnlockTask task){
      this.task = task;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      task.controller.options.setCancelled(true);
      task.cancel(true);
   }

}
