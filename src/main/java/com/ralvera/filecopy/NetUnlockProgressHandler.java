/*
 * Relays transfer progress to NetUnlockTask's dialog. The task hands this handler to the client
 * through setProgressHandler, and each message it receives moves the bar to arg1.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * Reads task.progressDialog on every message, so progress goes to whichever dialog is current.
 */
class NetUnlockProgressHandler extends Handler {

   private final NetUnlockTask task;

   NetUnlockProgressHandler(NetUnlockTask task){
      this.task = task;
   }

   @Override
   public void handleMessage(Message msg) {
      task.progressDialog.setProgress(msg.arg1);
   }

}
