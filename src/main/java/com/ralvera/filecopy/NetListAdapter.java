/*
 * Supplies rows for a list of remote StorageClass entries shown by FileListFragment. getView
 * reuses rows through NetItemViewHolder and asks DrawableCache for thumbnails of image entries,
 * passing a NetThumbnailCallback bound to the row position. Rows with no icon fall back to a
 * generic file drawable. The description line shows the creation time, plus a formatted size for
 * type 3 entries. getView writes the locked and icon fields back into the shared items list, so
 * later binds of that entry reuse the stored icon.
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
 * Adapter to list the directory contents.
 */
class NetListAdapter extends BaseAdapter {
    final FileListFragment browser;
    private LayoutInflater inflater;
    List items;
    private DrawableCache iconFetcher;
    private Context context;
    public NetListAdapter(FileListFragment browser, Context context, List items)  {
        super();
        this.browser = browser;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
        iconFetcher = new DrawableCache(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position)  {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)  {
        // The position doubles as the id, so ids follow list order rather than the entries
        // themselves.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)  {
        NetItemViewHolder viewHolder;
        if(view == null) {
            view = inflater.inflate(R.layout.item, null);
            viewHolder = new NetItemViewHolder(this, view);
            // The holder is kept as the row's tag; the else branch reads it back when the list
            // passes in a recycled view.
            view.setTag(viewHolder);
        } else {
            viewHolder = (NetItemViewHolder)view.getTag();
        }
        ImageView imageView = viewHolder.getIconView();
        // The icon view is tagged with the same description value that is passed to loadDrawable
        // below.
        imageView.setTag(((StorageClass)items.get(position)).description);
        // Thumbnails are only fetched for images that have not been processed yet
        if(FileIcon.isImage(((StorageClass)items.get(position)).id) && !((StorageClass)items.get(position)).locked) {
            Drawable drawable = iconFetcher.loadDrawable(browser.networkClient, browser.passwordKey, browser.displayName,
                    ((StorageClass)items.get(position)).description, new NetThumbnailCallback(this, position));
            // Only a non-null, immediately available drawable marks the entry locked, so later
            // binds skip loadDrawable; a null return leaves locked false and the fetch is
            // requested again on the next bind.
            if(drawable != null) {
                ((StorageClass)items.get(position)).locked = true;
                ((StorageClass)items.get(position)).icon = drawable;
            }
        }
        Drawable drawable;
        // Entries without a stored icon, including images whose thumbnail has not arrived yet,
        // show the generic file drawable.
        if(((StorageClass)items.get(position)).icon == null)
            drawable = browser.getDrawableSafe(R.drawable.ic_launcher_file);
        else
            drawable = ((StorageClass)items.get(position)).icon;
        imageView.setImageDrawable(drawable);
        viewHolder.getNameView().setText(((StorageClass)items.get(position)).id);
        TextView textView = viewHolder.getDescView();
        // The created field is formatted as an abbreviated month, day, year and 12-hour time with
        // seconds and an AM/PM marker, using a new formatter on each bind.
        String date = (new SimpleDateFormat("MMM dd, yyyy, h:mm:ss aaa")).format(Long.valueOf(((StorageClass)items.get(position)).created));
        String dateSize ;
        // Only type 3 entries show "date | size"; the size text comes from passing the entry's
        // displayName field to FileUtil.formatSize, and other entries show only the date.
        if(((StorageClass)items.get(position)).type == 3)
            dateSize = (new StringBuilder(String.valueOf(date))).append(" | ").append(FileUtil.formatSize(context, ((StorageClass)items.get(position)).displayName)).toString();
        else
            dateSize = date;
        textView.setText(dateSize);
        return view;
    }
}
