/*
 * Reacts to the Wi-Fi switch: on enables Wi-Fi and shows the network and Wi-Fi preferences, off
 * disables it and hides them.
 */
package com.ralvera.filecopy;

import android.preference.Preference;

class WifiToggleListener implements Preference.OnPreferenceChangeListener {
	final NextDriveConfigureActivity activity;
	
	WifiToggleListener(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The new value is compared as text, so only "true" in any letter case turns Wi-Fi on.
		if (Boolean.valueOf(newValue.toString())) {
			activity.enableWifi();
			activity.networkPreference.setSummary(
					R.string.network_not_selected);
			activity.networkCategory.addPreference(
					activity.networkPreference);
			activity.mainGroup.addPreference(
					activity.wifiPreference);
		} else {
			activity.disableWifi();
			activity.networkCategory.removePreference(
					activity.networkPreference);
			activity.mainGroup.removePreference(
					activity.wifiPreference);
		}
		// Returning true lets the switch keep its new value.
		return true;
	}
}
