/*
 * Per-row holder that DropboxListAdapter stores as the row view's tag; each getter looks a child
 * view up by id on its first call and then returns the cached reference.
 */
package com.ralvera.filecopy;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// view holder ////////////////////


class DropboxItemViewHolder {

	/**
	 * Caches one row's child views. Each one is found with findViewById on first access and reused
	 * after that.
	 */
	private View rootView;
	private ImageView iconView;
	private TextView nameView;
	private TextView descView;
	final DropboxListAdapter owner;

	/**
	 * convertView must be the inflated row layout, since every lookup searches below it.
	 */
	DropboxItemViewHolder(DropboxListAdapter adapter, View convertView) {
		owner = adapter;
		rootView = convertView;
	}

	final ImageView getIconView() {
		if (iconView == null) {
			iconView = (ImageView) rootView.findViewById(R.id.item_icon);
		}
		return iconView;
	}

	final TextView getNameView() {
		if (nameView == null) {
			nameView = (TextView) rootView.findViewById(R.id.item_name);
		}
		return nameView;
	}

	final TextView getDescView() {
		if (descView == null) {
			descView = (TextView) rootView.findViewById(R.id.item_desc);
		}
		return descView;
	}
}
