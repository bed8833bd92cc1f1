/*
 * Binds the intermediary activity's storage list to a sticky-header list in which the user only
 * picks a storage. Each row shows an icon chosen by storage type and lock state plus the storage
 * id, and hides the description and settings views. getHeaderId splits rows into a cloud group
 * (type 2) and a storage group (all else), and the header library draws a new header wherever that
 * id changes between neighbouring rows, so cloud entries are expected to sit together. Row and
 * header views are recycled, each carrying its holder as the view's tag.
 */
package com.ralvera.filecopy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class IntermediaryStorageAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	final IntermediaryActivity activity;

	private LayoutInflater inflater;
	private List storages;
	private Context context;

	public IntermediaryStorageAdapter(IntermediaryActivity activity, Context context, List storages){
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.storages = storages;
		this.context = context;
	}

	@Override
	public int getCount() {
		return storages.size();
	}

	@Override
	public Object getItem(int position) {
		return storages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		StorageItemHolder holder;
		// A newly inflated row gets a StorageItemHolder as its tag; a recycled row reuses its tag,
		// whose child view lookups are already cached.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.storage_item, null);
			holder = new StorageItemHolder(this, convertView);
			convertView.setTag(holder);
		} else {
			holder = (StorageItemHolder) convertView.getTag();
		}

		ImageView icon = holder.getIcon();
		// Types 0, 1 and 2 stand for internal storage, a drive and Dropbox, the same codes the
		// launcher adapter and StaleStorageHandler use.
		if (((StorageClass)storages.get(position)).type == 0) {	// Internal Storage
			icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.storage_icon_phone1));
		} else if (((StorageClass)storages.get(position)).type == 1) {	// Drive
			// For a drive, a lockState of 0 picks the unlocked icon and any other value the locked
			// one.
			if (((StorageClass)storages.get(position)).lockState == 0) {	// Unlocked
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.storage_icon_drive0_1));
			} else {	// Locked
				icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.storage_icon_drive0_lock));
			}
		} else if (((StorageClass)storages.get(position)).type == 2) {	// Dropbox
			icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.storage_icon_dropbox_1));
		}

		holder.getName().setText(((StorageClass)storages.get(position)).id);

		// Both views are hidden on every row, unlike the launcher list, which shows descriptions
		// and wires the settings icon per type.
		holder.getDesc().setVisibility(View.GONE);		
		holder.getSettings().setVisibility(View.GONE);

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		StorageHeaderHolder holder;
		if (convertView == null) {
			// The header holder caches only the type label, looked up once when the header view is
			// inflated.
			holder = new StorageHeaderHolder(this);
			convertView = inflater.inflate(R.layout.storage_header, parent, false);
			holder.typeText = (TextView) convertView.findViewById(R.id.storage_type);
			convertView.setTag(holder);
		} else {
			holder = (StorageHeaderHolder) convertView.getTag();
		}
		if (((StorageClass)storages.get(position)).type == 2) {
			holder.typeText.setText(R.string.cloud);
		} else {
			holder.typeText.setText(R.string.storage);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Type 2 maps to header id 1 and every other type to 0, matching the cloud and storage
		// texts set in getHeaderView; types 0, 1, 2 give 0, 0, 1.
		return ((StorageClass)storages.get(position)).type==2?1:0;
	}

}
