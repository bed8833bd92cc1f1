/*
 * Preference click handler that asks the settings activity to clear its cache and returns true,
 * marking the click as handled.
 */
package com.ralvera.filecopy;

import android.preference.Preference;

class ClearCacheClickListener implements Preference.OnPreferenceClickListener  {
    final SettingsActivity activity;
    ClearCacheClickListener(SettingsActivity activity)  {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)  {
        activity.clearCache();
        return true;
    }
}
