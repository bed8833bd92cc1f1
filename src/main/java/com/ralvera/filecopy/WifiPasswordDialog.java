/*
 * Builds a Wi-Fi password prompt: one masked text field inflated from a layout, plus OK and cancel
 * buttons whose listeners receive this fragment. The OK listener passes the text to the target
 * fragment, and the soft keyboard is requested once the view is created.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

public class WifiPasswordDialog extends DialogFragment {
   
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
      
      // Get the layout inflater
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View dialogView = inflater.inflate(R.layout.dialog_single_input, null);
      EditText passwordInput = (EditText)dialogView.findViewById(R.id.edittext_input);
      // The password variation on the text class masks the typed characters.
      passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.enter_wifi_password).setView(dialogView)
              .setPositiveButton(R.string.ok, new PasswordOkListener(this, passwordInput))
              .setNegativeButton(R.string.cancel, new PasswordCancelListener(this));

      // Create the AlertDialog object and return it
      return builder.create();
  }
  
  /**
   * Runs after onCreateDialog, so getDialog() already returns the dialog built above when the
   * fragment is shown as a dialog.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      
     // show soft keyboard by default
     getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
     
     // The content comes from onCreateDialog, so the default view result is kept.
     return super.onCreateView(inflater, container, savedInstanceState);
  }  
}
