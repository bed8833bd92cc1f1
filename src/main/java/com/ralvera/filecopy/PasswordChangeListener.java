/*
 * Refuses passwords shorter than eight characters with a message, keeping the old value; a longer
 * one is accepted and shown masked as the summary.
 */
package com.ralvera.filecopy;

import android.preference.Preference;

class PasswordChangeListener implements Preference.OnPreferenceChangeListener {
	final DeviceNameAndSecurityActivity activity;

	PasswordChangeListener(DeviceNameAndSecurityActivity activity) {
		this.activity = activity;	
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result;
		// For example, "abc1234" has length 7 and is refused, while "abc12345" has length 8 and
		// passes.
		if (newValue.toString().length() < 8) {
			activity.showMessage("", activity.getString(R.string.password_limit));
			result = false;
		} else {
			activity.passwordPreference.setSummary(activity.maskPassword(newValue.toString()));
			result = true;
		}
		return result;	
	}
}
