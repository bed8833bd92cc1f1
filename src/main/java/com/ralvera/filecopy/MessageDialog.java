/*
 * Dialog fragment that reads an optional title and message from its arguments and shows them in an
 * alert with a single OK button.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A simple message dialog with two arguments: Title, Message.
 */
public class MessageDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        String title = null;
        String message = null;

        Bundle arguments = getArguments();
        // Without arguments both values stay null, so the dialog still builds, just without title
        // or message text.
        if(arguments != null) {
            title = arguments.getString("title");
            message = arguments.getString("message");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // The OK listener does nothing itself, so pressing OK only closes the dialog.
        builder.setPositiveButton(R.string.ok, new MessageDialogOkListener(this));
        return builder.create();
    }
}
