/*
 * Wraps one intermediary list row view and looks up its icon, name, description and settings views
 * lazily, each on first request, keeping them for later binds of the same recycled view.
 */
package com.ralvera.filecopy;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class StorageItemHolder {
	final IntermediaryStorageAdapter adapter;

	private View view;
	private ImageView icon;
	private TextView name;
	private TextView desc;
	private ImageView settings;
	
	StorageItemHolder(IntermediaryStorageAdapter adapter, View view) {
		this.adapter = adapter;
		this.view = view;
	}

	/**
	 * Each getter calls findViewById only while its field is null, so later calls return the
	 * cached view; if the layout lacks the id, the lookup repeats on every call.
	 */
	final ImageView getIcon() {
		if (this.icon == null)
			this.icon = (ImageView) view.findViewById(R.id.item_icon);
		return this.icon;
	}

	final TextView getName() {
		if (this.name == null)
			this.name = (TextView) view.findViewById(R.id.item_name);
		return this.name;
	}

	final TextView getDesc() {
		if (this.desc == null)		
			this.desc = (TextView) view.findViewById(R.id.item_desc);
		return this.desc;
	}

	final ImageView getSettings() {
		if (this.settings == null)
			this.settings = (ImageView) view.findViewById(R.id.item_settings);
		return this.settings;
	}



}
