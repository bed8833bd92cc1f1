/*
 * Gets the result of a thumbnail load, sets it on the list row whose tag is the load's path, and
 * stores it in the adapter item at the position fixed when the callback was built. The item is
 * marked locked even when no drawable arrived.
 */
package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Puts a finished thumbnail into a row and stores it in the item at the position captured when the
 * load began.
 */
class LocalThumbnailCallback implements IconCallback {

	/**
	 * position indexes adapter.items as it was when the load began. The row view is updated before
	 * that lookup, so it still shows the image even when the index is out of range.
	 */
	LocalThumbnailCallback(LocalListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onIconLoaded(Drawable drawable, String path) {
		try {
			if (drawable != null) {
				// The view in the list that still carries this path as its tag is updated.
				ImageView imageView = (ImageView) adapter.fragment.listView
						.findViewWithTag(path);
				if (imageView != null)
					imageView.setImageDrawable(drawable);
				((StorageClass) adapter.items.get(position)).locked = true;
				((StorageClass) adapter.items.get(position)).icon = drawable;
			} else
				((StorageClass) adapter.items.get(position)).locked = true;
		} catch (IndexOutOfBoundsException ignored) {
			// the list changed while the thumbnail was loading
		}
	}

	final LocalListAdapter adapter;
	private final int position;

}
