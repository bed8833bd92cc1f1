/*
 * Checks device-name edits: an empty name is refused with a message, and any other name is
 * accepted and shown as the preference summary.
 */
package com.ralvera.filecopy;

import android.preference.Preference;

class DeviceNameChangeListener implements Preference.OnPreferenceChangeListener {
	final DeviceNameAndSecurityActivity activity;

	DeviceNameChangeListener(DeviceNameAndSecurityActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result;
		if (newValue.toString().length() == 0) {
			activity.showMessage("", activity.getString(R.string.device_name_limit));
			// Returning false makes the preference keep its previous value.
			result = false;
		} else {
			activity.deviceNamePreference.setSummary(newValue.toString());
			result = true;
		}
		return result;
	}
}
