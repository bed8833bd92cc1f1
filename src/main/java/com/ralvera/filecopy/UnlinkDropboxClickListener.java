/*
 * Settings click handler that unlinks Dropbox, then enables or disables its preference depending
 * on whether a link still remains, and reports the click as handled.
 */
package com.ralvera.filecopy;

import android.preference.Preference;

import com.ralvera.als.helpers.DropboxUtil;

class UnlinkDropboxClickListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity activity;
    private final Preference preference;

    UnlinkDropboxClickListener(SettingsActivity activity, Preference preference) {
        super();
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference clickedPreference) {
        DropboxUtil.unlink(activity);
        // The preference given at construction is updated, not clickedPreference, so the listener
        // can toggle a row other than the one clicked.
        this.preference.setEnabled(DropboxUtil.isLinked());
        return true;
    }
}
