/*
 * Handles the password dialog's cancel button, which does nothing more than let the dialog close.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class PasswordCancelListener implements DialogInterface.OnClickListener {

   final WifiPasswordDialog fragment;

   PasswordCancelListener(WifiPasswordDialog fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
