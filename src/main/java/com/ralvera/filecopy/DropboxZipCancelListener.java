/*
 * Negative-button handler for the DropboxZipTask copy dialog. It keeps a reference to its task and
 * stops it on any click, whichever button value arrives.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

  class DropboxZipCancelListener implements DialogInterface.OnClickListener {
     final DropboxZipTask task;

     DropboxZipCancelListener( DropboxZipTask task)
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
