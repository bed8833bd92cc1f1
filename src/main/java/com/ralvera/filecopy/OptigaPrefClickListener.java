package com.ralvera.filecopy;

import android.preference.Preference;

import com.ralvera.als.helpers.DropboxUtil;

class OptigaPrefClickListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity activity;
    private final Preference preference;

    OptigaPrefClickListener(SettingsActivity activity, Preference preference) {
        super();
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference clickedPreference) {
        DropboxUtil.unlink(activity);
        this.preference.setEnabled(DropboxUtil.isLinked());
        return true;
    }
}
