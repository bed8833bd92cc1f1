/*
 * Receives the result of one thumbnail load for a DropboxListAdapter row, which is known by its
 * list position and by the view tag id. A non-null icon is set on the ImageView found by that tag
 * and kept on the StorageClass entry. The entry is marked locked whether or not an icon arrived.
 */
package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

// callback image load //////////////////////////

class DropboxThumbnailCallback implements IconCallback {

	/**
	 * Stores the loaded thumbnail in the entry at position and, while its row is still listed,
	 * shows it.
	 */
	final DropboxListAdapter adapter;
	/**
	 * Index into adapter.items taken when the load started. If the list has since shrunk, get
	 * throws and the result is dropped by the catch below.
	 */
	private final int position;

	DropboxThumbnailCallback(DropboxListAdapter fileListAdapter, int position) {
		adapter = fileListAdapter;
		this.position = position;
	}

	@Override
	public void onIconLoaded(Drawable icon, String id) {
		try {
			if (icon != null) {
				// The row that still carries the tag id is updated.
				ImageView view = (ImageView) (adapter.owner.listView
						.findViewWithTag(id));
				if (view != null) {
					view.setImageDrawable(icon);
				}
				((StorageClass) (adapter.items.get(position)))
						.locked = true;
				((StorageClass) (adapter.items.get(position)))
						.icon = icon;
			} else {
				((StorageClass) (adapter.items.get(position)))
						.locked = true;
			}
		} catch (IndexOutOfBoundsException exception) {
			// the list changed while the thumbnail was loading
		}
	}
}
