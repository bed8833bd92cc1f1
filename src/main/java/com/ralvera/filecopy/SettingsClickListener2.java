package com.ralvera.filecopy;

import android.preference.Preference;

class SettingsClickListener2 implements Preference.OnPreferenceClickListener  {
    final SettingsActivity activity;
    SettingsClickListener2(SettingsActivity activity)  {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)  {
        activity.clearCache();
        return true;
    }
}
