/*
 * Builds the unlock-code prompt as a DialogFragment. The caller's arguments supply the list
 * positions and an open flag, which go unchanged to the OK listener together with the password
 * field. The result goes back to the target fragment, so a target fragment and request code must
 * be set before the dialog is shown. That fragment must also be a StorageFragment for the
 * empty-code error path to work.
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
import android.view.Window;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Dialog for entering the unlock code.
 */
public class UnlockPasswordDialog extends DialogFragment {

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      // getArguments() must not be null here. If the key is missing, positions is null and is
      // passed on as null.
      ArrayList<Integer> positions = getArguments().getIntegerArrayList("positions");

      boolean open = getArguments().getBoolean("open");

      View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_input, null);

      EditText editText = view.findViewById(R.id.edittext_input);

      editText.setHint(R.string.input_unlock_code);

      // The password variation masks the typed characters.
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.unlock).setView(view).setPositiveButton(R.string.ok, new PasswordConfirmListener(this, editText, positions, open)).setNegativeButton(R.string.cancel, new DismissListener(this));

      return builder.create();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Window window = getDialog().getWindow();
      // Shows the keyboard as soon as the dialog appears and pans the window instead of resizing
      // it.
      window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

      return super.onCreateView(inflater, container, savedInstanceState);
   }

}
