/*
 * Closes the whole configure activity when its dialog button is pressed, by calling finish on it.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener {
	final NextDriveConfigureActivity activity;
	
	FinishActivityListener(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
