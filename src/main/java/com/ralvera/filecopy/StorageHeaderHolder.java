package com.ralvera.filecopy;

import android.widget.TextView;

class StorageHeaderHolder {
	final IntermediaryStorageAdapter adapter;

	TextView typeText;

	StorageHeaderHolder(IntermediaryStorageAdapter _a) {
		this.adapter = _a;
	}
}
