/*
 * Handles the dismiss button of a configure dialog with an empty click handler, so pressing it
 * simply closes the dialog.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class ConfigureDismissListener implements DialogInterface.OnClickListener {
	final NextDriveConfigureActivity activity;
	
	ConfigureDismissListener(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// nothing
	}
}
