package com.ralvera.filecopy;

import android.widget.TextView;

class LauncherStorageHeaderHolder {
	final LauncherStorageAdapter adapter;

	TextView typeText;

	LauncherStorageHeaderHolder(LauncherStorageAdapter _a) {
		this.adapter = _a;
	}
}
