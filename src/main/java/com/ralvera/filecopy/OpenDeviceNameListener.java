/*
 * Opens the device name and security screen when its preference is clicked, passing the activity's
 * device UID and service address as extras.
 */
package com.ralvera.filecopy;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

class OpenDeviceNameListener implements Preference.OnPreferenceClickListener {
	final NextDriveConfigureActivity activity;
	
	OpenDeviceNameListener(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent(activity.context,
				DeviceNameAndSecurityActivity.class);
		Bundle extras = new Bundle();
		extras.putString("device_uid", activity.deviceUid);
		extras.putString("service_address_v4", activity.serviceAddress);
		intent.putExtras(extras);
		
		activity.startActivityForResult(intent, 1);
		
		// Returning true marks the click as handled, and request code 1 is what the returned
		// result will carry.
		return true;
	}
}
