/*
 * Handles a click by opening the settings screen, starting SettingsActivity from the launcher
 * activity passed in at construction.
 */
package com.ralvera.filecopy;

import android.content.Intent;
import android.view.View;

class OpenSettingsClickListener implements android.view.View.OnClickListener {
	final LauncherActivity activity;

	OpenSettingsClickListener(LauncherActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, SettingsActivity.class);
		activity.startActivity(intent);
	}
}
