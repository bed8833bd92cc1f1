/*
 * Yes/no dialog fragment whose title and message come from its arguments; each button's listener
 * reports the choice to the fragment set as this dialog's target.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDialog extends DialogFragment {


   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      String title = null;
      String message = null;

      Bundle bundle = getArguments();

      // Without arguments, title and message stay null and the dialog shows only its buttons.
      if( bundle !=null ){
         title = bundle.getString("title");
         message = bundle.getString("message");
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(title);

      builder.setMessage(message);
      // Both listeners call getTargetFragment, so a target fragment must be set before the dialog
      // is shown.
      builder.setPositiveButton(R.string.yes, new ConfirmYesListener(this));
      builder.setNegativeButton(R.string.no, new ConfirmNoListener(this));

      return builder.create();
   }

}
