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
class FileListAdapter3 extends BaseAdapter {
    final FileListFragment browser;
    private LayoutInflater inflater;
    List items;
    private DrawableCache iconFetcher;
    private Context context;
    public FileListAdapter3(FileListFragment browser, Context context, List items)  {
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
    public Object getItem(int i)  {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)  {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup parent)  {
        View result;
        ItemViewHolder3 viewHolder;
        if(view == null) {
            view = inflater.inflate(R.layout.item, null);
            viewHolder = new ItemViewHolder3(this, view);
            view.setTag(viewHolder);
            result = view;
        } else {
            viewHolder = (ItemViewHolder3)view.getTag();
            result = view;
        }
        ImageView imageView = viewHolder.getIconView();
        imageView.setTag(((StorageClass)items.get(i)).description);
        // Thumbnails are only fetched for images that have not been processed yet
        if(FileIcon.isImage(((StorageClass)items.get(i)).id) && !((StorageClass)items.get(i)).locked) {
            Drawable drawable = iconFetcher.loadDrawable(browser.networkClient, browser.passwordKey, browser.displayName,
                    ((StorageClass)items.get(i)).description, new IconLoadCallback(this, i));
            if(drawable != null) {
                ((StorageClass)items.get(i)).locked = true;
                ((StorageClass)items.get(i)).icon = drawable;
            }
        }
        Drawable drawable;
        if(((StorageClass)items.get(i)).icon == null)
            drawable = browser.getDrawableSafe(0x7f020000);
        else
            drawable = ((StorageClass)items.get(i)).icon;
        imageView.setImageDrawable(drawable);
        viewHolder.getNameView().setText(((StorageClass)items.get(i)).id);
        TextView textView = viewHolder.getDescView();
        String date = (new SimpleDateFormat("MMM dd, yyyy, h:mm:ss aaa")).format(Long.valueOf(((StorageClass)items.get(i)).created));
        String dateSize ;
        if(((StorageClass)items.get(i)).type == 3)
            dateSize = (new StringBuilder(String.valueOf(date))).append(" | ").append(FileUtil.formatSize(context, ((StorageClass)items.get(i)).displayName)).toString();
        else
            dateSize = date;
        textView.setText(dateSize);
        return result;
    }
}
