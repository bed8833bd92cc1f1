/*
 * Builds the settings screen from its XML resource, then attaches click listeners to the
 * Dropbox-unlink and clear-cache preferences; the unlink entry is enabled only while DropboxUtil
 * reports a linked account.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;

/**
 * The app's settings: whether rename keeps the extension, unlinking Dropbox and clearing the
 * cache.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// These keys must exist in R.xml.settings, loaded just above; a missing key makes
		// findPreference return null and the next call fails.
		Preference unlink = findPreference("dropbox_unlink");
		unlink.setEnabled(DropboxUtil.isLinked());
		unlink.setOnPreferenceClickListener(new UnlinkDropboxClickListener(this, unlink));
		findPreference("clear_cache").setOnPreferenceClickListener(new ClearCacheClickListener(this));
	}

	/**
	 * Clears the cache and says so.
	 */
	void clearCache() {
		FileUtil.clearCache(this);
		new AlertDialog.Builder(this).setMessage(R.string.cache_cleared)
				.setPositiveButton(R.string.ok, new DismissClickListener(this)).show();
	}
}
