package com.ralvera.filecopy;

import android.content.DialogInterface;

  class CancelClickListener2 implements DialogInterface.OnClickListener {
     final CopyZipTask task;

     CancelClickListener2( CopyZipTask task)
     {
        this.task = task;
     }

     
     @Override
     public void onClick( DialogInterface dialog, int which )
     
     {
        // Interrupts the worker; onCancelled then releases the locks instead of onPostExecute.
        this.task.cancel(true);
     }
  }
