/*
 * NetUnzipTask passes this handler to the client before downloading. Each message moves the bar of
 * whichever dialog the task currently holds to arg1.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * Sets the task's current dialog to msg.arg1 as the progress value.
 */
class NetUnzipProgressHandler extends Handler {
   final NetUnzipTask task;
   NetUnzipProgressHandler(NetUnzipTask parent) {
      task = parent;
   }
   
   @Override
   public void handleMessage(Message msg) {
      task.progressDialog.setProgress(msg.arg1);
   }
}
