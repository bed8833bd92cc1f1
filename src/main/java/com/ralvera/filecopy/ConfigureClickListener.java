/*
 * Opens the drive configuration screen for the storage at one list position, passing that storage
 * in a Bundle as a parcelable under the key "storage".
 */
package com.ralvera.filecopy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

class ConfigureClickListener implements View.OnClickListener {
	final LauncherStorageAdapter adapter;
	private final int position;

	ConfigureClickListener(LauncherStorageAdapter adapter, int position){
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(adapter.context, NextDriveConfigureActivity.class);

		Bundle bundle = new Bundle();
		// The position is the one the row had when getView built this listener, and the element
		// must be Parcelable or the cast throws.
		bundle.putParcelable("storage", (Parcelable) adapter.storages.get(position));

		intent.putExtras(bundle);
		// Request code 1 keeps this return apart from the file browser, which
		// LauncherItemClickListener starts with request code 2.
		adapter.activity.startActivityForResult(intent, 1);
	}
}
