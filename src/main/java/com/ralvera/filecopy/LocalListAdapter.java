/*
 * Turns each StorageClass entry of the items list into a row of the item layout, reusing recycled
 * rows through their LocalItemViewHolder. Image files get thumbnails from a DrawableCache. A
 * drawable returned at once is stored on the item, and LocalThumbnailCallback is handed the row
 * position for later delivery. The list is the caller's own, so changes to it show only after
 * notifyDataSetChanged.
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
import java.util.List;

/**
 * Adapter over the fragment's shared items list. A row shows the icon and name, plus either the
 * path (roots list) or the modified time and, for files, the size.
 */
class LocalListAdapter extends BaseAdapter {
	public LocalListAdapter(FileBrowserFragment fragment, Context context,
			List items) {
		super();
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.context = context;
		thumbnailCache = new DrawableCache(this.context);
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
		// The id is just the position, so an id does not follow its item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup itemLayout) {
		LocalItemViewHolder itemViewHolder;
		if (itemView == null) {
			// Rows are inflated once and keep their holder in the tag, so recycled views skip the
			// view lookups.
			itemView = inflater.inflate(R.layout.item, null);
			itemViewHolder = new LocalItemViewHolder(this, itemView);
			itemView.setTag(itemViewHolder);
		} else {
			itemViewHolder = (LocalItemViewHolder) itemView.getTag();
		}

		ImageView icon = itemViewHolder.getIcon();
		// The path tag lets the thumbnail callback check, through findViewWithTag, that some row
		// still shows this item.
		icon.setTag(((StorageClass) items.get(position)).description);
		// locked is set once a thumbnail load has finished, whether it succeeded or failed, so a
		// finished image is not requested again.
		if (FileIcon.isImage(((StorageClass) items.get(position)).id)
				&& !((StorageClass) items.get(position)).locked) {
			// The cache is asked with the item's name and path. A non-null return is stored on the
			// item and used right away. Otherwise the item keeps its current icon for this pass.
			Drawable drawable = thumbnailCache.loadDrawable(
					((StorageClass) items.get(position)).id,
					((StorageClass) items.get(position)).description,
					new LocalThumbnailCallback(this, position));
			if (drawable != null) {
				((StorageClass) items.get(position)).locked = true;
				((StorageClass) items.get(position)).icon = drawable;
			}
		}

		// Items with no icon fall back to the generic file icon.
		icon.setImageDrawable(((StorageClass) items.get(position)).icon == null ? fragment
				.getDrawableSafe(R.drawable.ic_launcher_file)
				: ((StorageClass) items.get(position)).icon);
		TextView textView = itemViewHolder.getNameView();
		textView.setText(((StorageClass) items.get(position)).id);
		TextView descriptionView = itemViewHolder.getDescView();
		String description;
		// A null currentPath means the roots list is shown, so the row gives the volume path
		// instead of a date.
		if (fragment.currentPath == null)
			description = ((StorageClass) items.get(position)).description;
		else {
			// A new formatter is built for each row, and created is formatted as milliseconds
			// since the epoch.
			description = (new SimpleDateFormat("MMM dd, yyyy, h:mm:ss aaa"))
					.format(Long
							.valueOf(((StorageClass) items.get(position)).created));
			// Only type 3 entries (files) get " | " and the formatted size appended.
			if (((StorageClass) items.get(position)).type == 3)
				description = (new StringBuilder(String.valueOf(description)))
						.append(" | ")
						.append(FileUtil
								.formatSize(
										context,
										((StorageClass) items.get(position)).displayName))
						.toString();
		}
		descriptionView.setText(description);
		return itemView;
	}

	private Context context;
	private LayoutInflater inflater;
	List items;
	final FileBrowserFragment fragment;
	/**
	 * One cache per adapter, built from the context given to the constructor.
	 */
	private DrawableCache thumbnailCache;
}
