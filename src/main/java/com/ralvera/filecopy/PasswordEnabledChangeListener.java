/*
 * Adds or removes the password preference in the security category as the enabled switch changes;
 * every change is accepted.
 */
package com.ralvera.filecopy;

import android.preference.Preference;

class PasswordEnabledChangeListener implements Preference.OnPreferenceChangeListener {
	final DeviceNameAndSecurityActivity activity;

	PasswordEnabledChangeListener(DeviceNameAndSecurityActivity activity) {
		this.activity = activity;
		}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Boolean.valueOf on the string form is true only for "true" in any letter case.
		if (Boolean.valueOf(newValue.toString())) {
			activity.securityCategory.addPreference(activity.passwordPreference);
		} else {
			activity.securityCategory.removePreference(activity.passwordPreference);
		}
		return true;
	}
}
