/*
 * Receives the thumbnail loaded for one row of a NetListAdapter and stores it on the item at the
 * position given at construction. It also puts the image on the row, if that row is still on
 * screen.
 */
package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class NetThumbnailCallback implements IconCallback {
    final NetListAdapter adapter;
    private final int position;

    NetThumbnailCallback(NetListAdapter adapter, int position)  {
        super();
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * The position was fixed when the callback was made, so it can point at a different item if
     * the list changed. If it now points past the end, the exception is swallowed below. A null
     * image still sets locked on the item but leaves its icon untouched.
     */
    @Override
    public void onIconLoaded(Drawable image, String path) {
        try {
            if(image == null) {
                ((StorageClass)adapter.items.get(position)).locked = true;
            } else {
                // Updates the row that still shows this item
                ImageView view = (ImageView)adapter.browser.listView.findViewWithTag(path);
                // findViewWithTag returns null when no row carries this path as its tag. The icon
                // is still stored on the item in that case.
                if(view != null) {
                    view.setImageDrawable(image);
                }
                ((StorageClass)adapter.items.get(position)).locked = true;
                ((StorageClass)adapter.items.get(position)).icon = image;
            }
        } catch(IndexOutOfBoundsException eix) {
            // The list changed while the icon was loading
        }

    }
}
