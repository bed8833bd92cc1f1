/*
 * Caches a launcher header's type label view so a recycled header view need not search its
 * children again.
 */
package com.ralvera.filecopy;

import android.widget.TextView;

class LauncherStorageHeaderHolder {
	final LauncherStorageAdapter adapter;

	TextView typeText;

	LauncherStorageHeaderHolder(LauncherStorageAdapter adapter) {
		this.adapter = adapter;
	}
}
