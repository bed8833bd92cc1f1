package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

/**
 * Sets the task's current dialog to msg.arg1 as the progress value.
 */
class ProgressHandler4 extends Handler {
   final DownloadUnzipTask task;
   ProgressHandler4(DownloadUnzipTask parent) {
      task = parent;
   }
   
   @Override
   public void handleMessage(Message msg) {
      task.progressDialog.setProgress(msg.arg1);
   }
}
