/*
 * Wraps a row view inflated by LocalListAdapter and gives lazy access to its icon, name and
 * description views. A recycled row therefore calls findViewById at most once for each child.
 */
package com.ralvera.filecopy;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's child views; each getter looks its view up on the first call and reuses it
 * afterwards.
 */
class LocalItemViewHolder {
	/**
	 * view must be the inflated item layout, because the getters look up item_icon, item_name and
	 * item_desc inside it. If a view is missing, its getter returns null and looks it up again on
	 * every call.
	 */
	LocalItemViewHolder(LocalListAdapter adapter,
			View view) {
		super();
		this.adapter = adapter;
		this.view = view;
	}

	final ImageView getIcon() {
		if (this.icon == null)
			this.icon = ((ImageView) this.view
					.findViewById(R.id.item_icon));
		return this.icon;
	}

	final TextView getNameView() {
		if (this.nameView == null)
			this.nameView = ((TextView) this.view
					.findViewById(R.id.item_name));
		return this.nameView;
	}

	final TextView getDescView() {
		if (this.descView == null)
			this.descView = ((TextView) this.view
					.findViewById(R.id.item_desc));
		return this.descView;
	}

	final LocalListAdapter adapter;
	private View view;
	private ImageView icon;
	private TextView nameView;
	private TextView descView;

}
