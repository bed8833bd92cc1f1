package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * Reads task.progressDialog on every message, so progress goes to whichever dialog is current.
 */
class ProgressHandler3 extends Handler {

   private final UnlockTask task;

   ProgressHandler3(UnlockTask task){
      this.task = task;
   }

   @Override
   public void handleMessage(Message msg) {
      task.progressDialog.setProgress(msg.arg1);
   }

}
