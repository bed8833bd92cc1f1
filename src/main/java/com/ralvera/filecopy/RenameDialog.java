/*
 * Shows an input prefilled with the "source" argument. RenameOkListener returns the old and new
 * names to the target fragment, while cancel returns nothing. onCreateView asks the window to show
 * the keyboard and pan for it.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Dialog to ask user for new name for a file.
 */
public class RenameDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle bundle)  {

        // An arguments bundle is required, because without one this line throws.
        String fileName = getArguments().getString("source");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_input, null);
        EditText editText = (EditText)view.findViewById(R.id.edittext_input);
        editText.setText(fileName);
        // The cursor is placed at the end, so the user can edit the name from its last character
        // with nothing selected.
        editText.setSelection(editText.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rename)
                .setMessage(R.string.dialog_rename_message)
                .setView(view)
                .setPositiveButton(R.string.ok, new RenameOkListener(this, fileName, editText))
                .setNegativeButton(R.string.cancel, new RenameCancelListener(this));
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // getDialog is already set here because DialogFragment creates the dialog before its view,
        // and panning keeps the input visible above the keyboard.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }
}
