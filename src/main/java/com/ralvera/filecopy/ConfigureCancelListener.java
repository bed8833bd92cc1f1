/*
 * Does nothing when the configure dialog's cancel button is pressed; the dialog closes on its own,
 * and the activity reference is only stored.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class ConfigureCancelListener implements DialogInterface.OnClickListener {
	final NextDriveConfigureActivity activity;
	
	ConfigureCancelListener(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing else to do.
	}
}
