/*
 * Handles the unlock dialog's cancel button; its click handler does nothing, so the dialog just
 * closes.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

   final UnlockPasswordDialog dialog;

   DismissListener(UnlockPasswordDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int which) {

   }

}
