/*
 * Cancel button listener for RenameDialog that does nothing on click, so the dialog just closes
 * and the target fragment gets no result.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class RenameCancelListener implements DialogInterface.OnClickListener {
    final RenameDialog dialog;
    RenameCancelListener(RenameDialog dialog)  {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)  {
    }
}
