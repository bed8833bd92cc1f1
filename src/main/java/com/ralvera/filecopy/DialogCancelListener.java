/*
 * Click handler that does nothing, so the dialog closes with no change to the device-name and
 * security screen.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener{
	final DeviceNameAndSecurityActivity activity;

	DialogCancelListener(DeviceNameAndSecurityActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
