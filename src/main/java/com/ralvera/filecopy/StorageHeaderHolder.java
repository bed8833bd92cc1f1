/*
 * Caches a header's type label for the intermediary list so recycled header views skip the lookup.
 */
package com.ralvera.filecopy;

import android.widget.TextView;

class StorageHeaderHolder {
	final IntermediaryStorageAdapter adapter;

	TextView typeText;

	StorageHeaderHolder(IntermediaryStorageAdapter adapter) {
		this.adapter = adapter;
	}
}
