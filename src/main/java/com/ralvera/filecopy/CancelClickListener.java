package com.ralvera.filecopy;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
   final DownloadUnzipTask task;
   
   CancelClickListener(DownloadUnzipTask task) {
      this.task = task;
   }
   
  @Override
  public void onClick(DialogInterface dialog, int button) {

        // The host flag is set as well as the task cancelled, since the download runs inside the
        // host's call.
        task.parent.host.setCancelled(true);
        task.cancel(true);
  }

}
