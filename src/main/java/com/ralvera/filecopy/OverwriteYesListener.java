/*
 * Overwrite button handler that forwards the choice to the dialog's target fragment through
 * onActivityResult.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class OverwriteYesListener implements DialogInterface.OnClickListener {
    final OverwriteDialog dialog;
    OverwriteYesListener(OverwriteDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // A checked apply-all sends result 2 and an unchecked one sends 1, which keeps these codes
        // distinct from the skip listener's 3 and 4.
        if(dialog.applyAllCheckBox.isChecked())
            dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), 2, null);
        else
            dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), 1, null);
    }
}
