/*
 * OK button listener for MessageDialog whose click does nothing, which leaves the alert's default
 * dismissal as the only effect.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class MessageDialogOkListener implements DialogInterface.OnClickListener {
    final MessageDialog dialog;
    MessageDialogOkListener(MessageDialog dialog)  {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
