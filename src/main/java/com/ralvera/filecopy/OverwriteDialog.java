/*
 * Asks what to do with an existing file named in the "name" argument and offers an apply-all
 * checkbox. The Yes and No listeners read that checkbox and report a result code to the target
 * fragment.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

/**
 * Callback dialog to show on file conflict and ask user for any action.
 */
public class OverwriteDialog extends DialogFragment {
    /**
     * Kept as a field so both button listeners can read its state after the view is built.
     */
    CheckBox applyAllCheckBox;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Requires an arguments bundle, because without one getArguments returns null and this
        // line throws.
        String name = getArguments().getString("name");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_copy_overwrite, null);
        applyAllCheckBox = view.findViewById(R.id.checkbox_apply_all);
        // The dialog is not cancelable, so the user must pick a button and the target fragment
        // always gets a result.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.overwrite)
                .setMessage((new StringBuilder(String.valueOf(getString(R.string.file_exist_msg)))).append("\n\"").append(name).append("\"").toString())
                .setView(view)
                .setPositiveButton(R.string.overwrite, new OverwriteYesListener(this))
                .setNegativeButton(R.string.skip, new OverwriteNoListener(this));
        return builder.create();
    }
}
