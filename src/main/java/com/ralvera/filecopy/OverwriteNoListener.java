/*
 * Skip button handler that reports to the dialog's target fragment with its request code and no
 * intent data.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Handler for the skip option of the file overwrite dialog.
 */
class OverwriteNoListener implements DialogInterface.OnClickListener {
    final OverwriteDialog dialog;
    OverwriteNoListener(OverwriteDialog dialog)  {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Result code 4 means skip with apply-all checked, and 3 means skip just this file. The
        // target fragment and request code must have been set.
        if(dialog.applyAllCheckBox.isChecked())
            dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), 4, null);
        else
            dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), 3, null);
    }
}
