/*
 * OK button handler that returns the rename request to the dialog's target fragment as RESULT_OK
 * with the original name and the typed text.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

class RenameOkListener implements DialogInterface.OnClickListener {
    final RenameDialog dialog;
    private final String originalName;
    private final EditText input;

    RenameOkListener(RenameDialog dialog, String originalName, EditText input)  {
        super();
        this.dialog = dialog;
        this.originalName = originalName;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)  {
        Intent intent = new Intent();
        intent.putExtra("source", originalName);
        // The new name is taken as typed at click time. It is not trimmed or checked, so it may be
        // empty or equal to the source.
        intent.putExtra("dest", input.getText().toString());
        dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
