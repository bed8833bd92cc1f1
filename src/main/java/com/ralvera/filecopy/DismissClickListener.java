/*
 * Dialog button listener that holds a SettingsActivity but does nothing on click, so the button
 * only closes the dialog as AlertDialog buttons do.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;
    DismissClickListener(SettingsActivity activity)  {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
