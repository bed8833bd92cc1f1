/*
 * Feeds a list of StorageClass entries to a list view. getView reuses row views through
 * DropboxItemViewHolder, asks a DrawableCache for thumbnails of image entries, and fills the name
 * and description text; thumbnails that arrive later go through DropboxThumbnailCallback, which
 * receives this adapter and the row position.
 */
package com.ralvera.filecopy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// File List Adapter

class DropboxListAdapter extends BaseAdapter {

	/**
	 * Rows show icon, name and date, plus size for files. The items list is the fragment's own, so
	 * its changes show after notifyDataSetChanged.
	 */
	private DrawableCache thumbnailLoader;
	private Context context;
	private LayoutInflater inflater;
	List items;
	final DropboxBrowserFragment owner;

	public DropboxListAdapter(DropboxBrowserFragment fragment,
			Context context, List items) {
		super();
		owner = fragment;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.context = context;
		// One cache per adapter, reused for every row.
		thumbnailLoader = new DrawableCache(this.context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply its position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DropboxItemViewHolder viewHolder = null;
		// Recycled rows keep their holder in the view tag, so views are only looked up once.
		if (convertView == null) {
			// Inflated with no parent, so the layout root's layout parameters are not resolved
			// against the list.
			convertView = inflater.inflate(R.layout.item, null);
			viewHolder = new DropboxItemViewHolder(this, convertView);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row still shows the previous entry's content until every field below is
			// set again.
			viewHolder = (DropboxItemViewHolder) convertView.getTag();
		}

		final ImageView itemIcon = viewHolder.getIconView();
		// The icon view is tagged with the entry's description so a later thumbnail callback can
		// find the row.
		itemIcon.setTag(((StorageClass) items.get(position)).description);

		// Only entries whose id FileIcon judges to be an image get a thumbnail; others keep their
		// stored icon or the fallback.
		if (FileIcon
				.isImage(((StorageClass) items.get(position)).id))
		{
			// locked marks an entry whose thumbnail load has finished, with or without a result,
			// so it is never requested again.
			if (!((StorageClass) items.get(position)).locked) {
				// The description is the key passed to the cache, and the callback is handed this
				// adapter and the row's position.
				Drawable thumbnail = thumbnailLoader.loadDrawable(
						((StorageClass) items.get(position)).description, 
					new DropboxThumbnailCallback(this, position));
				// A non-null result came straight from the cache, with no callback needed.
				if (thumbnail != null) {
					((StorageClass) items.get(position)).locked = true;
					((StorageClass) items.get(position)).icon = thumbnail;
				}
			}
		}
		// Entries without an icon fall back to a resource drawable.
		itemIcon.setImageDrawable(((StorageClass) items.get(position)).icon == null ? 
				owner.getDrawableSafe(R.drawable.ic_launcher_file) :
		((StorageClass) items.get(position)).icon);

		((TextView) viewHolder.getNameView()).setText(((StorageClass) items
				.get(position)).id);

		TextView descriptionView = viewHolder.getDescView();
		// created is taken as milliseconds since the epoch by the Date constructor.
		Date date = new Date(((StorageClass) items.get(position)).created);

		// Month abbreviation, day, year, then 12-hour time with an AM/PM marker.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"MMM dd, yyyy, h:mm:ss aaa");
		// Uses the device's default locale and time zone, so month names and hours follow the
		// device setting.
		String dateFormatted = formatter.format(date);
		// Files (type 3) also show their formatted size; folders show the date only.
		descriptionView
				.setText(((StorageClass) items.get(position)).type == 3 ? dateFormatted
						+ " | "
						+ FileUtil.formatSize(context,
								((StorageClass) items.get(position)).displayName)
						: dateFormatted);

		// The same view goes back for recycling, with its holder still in the tag.
		return convertView;
	}
}
