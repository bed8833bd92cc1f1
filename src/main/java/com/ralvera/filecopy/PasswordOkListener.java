/*
 * Handles the password dialog's OK button by handing the typed text, under the key "password", to
 * the dialog's target fragment with RESULT_OK.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

class PasswordOkListener implements DialogInterface.OnClickListener {

   private final EditText input;
   final WifiPasswordDialog fragment;

   PasswordOkListener(WifiPasswordDialog fragment, EditText input) {

      this.fragment = fragment;
      this.input = input;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Send the entered password back to the target fragment
      Intent intent = new Intent();
      intent.putExtra("password", input.getText().toString());
      // Calls onActivityResult directly, so a target fragment must be set before the dialog is
      // shown.
      fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_OK,
      intent);
   }
}
