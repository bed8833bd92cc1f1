/*
 * Caches the child views of one list row for NetListAdapter; the holder is stored as the row's tag
 * so that a recycled row keeps it. Each getter looks up its view by id on the first call and
 * returns the cached reference after that.
 */
package com.ralvera.filecopy;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class NetItemViewHolder {
    final NetListAdapter adapter;
    private ImageView iconView;
    private TextView nameView;
    private TextView descView;
    private View rootView;

    NetItemViewHolder(NetListAdapter adapter, View rootView)  {
        super();
        this.adapter = adapter;
        this.rootView = rootView;
    }

    final TextView getDescView() {
        // The id lookup runs only while the field is still null, so later calls for the same row
        // do not search the view tree again.
        if(descView == null)
            descView = (TextView)rootView.findViewById(R.id.item_desc);
        return descView;
    }

    final ImageView getIconView() {
        if(iconView == null)
            iconView = (ImageView)rootView.findViewById(R.id.item_icon);
        return iconView;
    }

    final TextView getNameView() {
        if(nameView == null)
            nameView = (TextView)rootView.findViewById(R.id.item_name);
        return nameView;
    }
}
