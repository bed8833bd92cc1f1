/*
 * Handles the unlock dialog's OK button. An empty entry shows an error through the target
 * fragment. Otherwise the positions, the typed code and the open flag are packed into an Intent
 * and handed directly to the target fragment's onActivityResult.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;

class PasswordConfirmListener implements android.content.DialogInterface.OnClickListener {

   final UnlockPasswordDialog dialog;
   private final ArrayList positions;
   private final boolean open;
   private final EditText passwordField;

   PasswordConfirmListener(UnlockPasswordDialog dialog, EditText passwordField, ArrayList positions, boolean open) {
      this.dialog = dialog;
      this.passwordField = passwordField;
      this.positions = positions;
      this.open = open;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int which) {
      // Only a zero-length entry is rejected, so a code made of spaces passes.
      if (passwordField.getText().toString().length() == 0)
         ((StorageFragment)dialog.getTargetFragment()).showSimpleDialog("", dialog.getString(R.string.unlock_code_empty));
      else {
         Intent intent = new Intent();
         intent.putIntegerArrayListExtra("positions", positions);
         intent.putExtra("password", passwordField.getText().toString());
         intent.putExtra("open", open);
         // -1 is Activity.RESULT_OK. The target request code lets the fragment tell this result
         // apart from its other results.
         dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), -1, intent);
      }
   }

}
