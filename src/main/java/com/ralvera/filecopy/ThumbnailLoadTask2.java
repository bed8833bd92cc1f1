package com.ralvera.filecopy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ralvera.als.helpers.FileIcon;

import java.lang.ref.SoftReference;

/**
 * loads a MediaStore micro thumbnail; params[0] is the type, params[1] the path
 */
class ThumbnailLoadTask2 extends AsyncTask<String, Integer, Drawable> {

	final DrawableCache thumbnailCache;
	IconCallback callback;
	String currentPath;
	
	public ThumbnailLoadTask2(DrawableCache thumbnailCache, IconCallback callback) {
		this.thumbnailCache = thumbnailCache;
		this.callback = callback;
	}

	@Override
	protected Drawable doInBackground(String... params) {
		return loadThumbnail(params);
	}

	protected Drawable loadThumbnail(String[] params) {

		// kept so onPostExecute can hand the result back with its path
		currentPath = params[1];

		Drawable icon = null;
		Bitmap bitmap = queryThumbnail(thumbnailCache.context, params[0], params[1]);		
		// only a found thumbnail is cached, softly referenced so the GC may drop it
		if(bitmap != null) {
			icon = new BitmapDrawable(thumbnailCache.context.getResources(), bitmap);
			thumbnailCache.softCache.put(params[1], new SoftReference<Drawable>(icon));
		}

		return icon;
	}

	@Override
	protected void onPostExecute(Drawable result) {
		onThumbnailLoaded(result);
	}

	protected void onThumbnailLoaded(Drawable result) {
	
		// also called with null, for non-images and unindexed images
		callback.onIconLoaded(result, currentPath);
		super.onPostExecute(result);
		
	}
	
	private Bitmap queryThumbnail(Context context, String type, String path) {

		Bitmap bitmap = null;
		if (FileIcon.isImage(type)) {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { MediaStore.Images.Media._ID };
			String selection = MediaStore.Images.Media.DATA + "=?";
			String selectionArgs[] = new String[] { path };
			Cursor cur = cr.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, selection, selectionArgs, null);
			// 若该查询返回不空
			if (cur != null && cur.moveToFirst()) {
				// the cursor is closed before the thumbnail fetch
				int _id = cur.getInt(cur
						.getColumnIndex(MediaStore.Images.Media._ID));
				cur.close();
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, _id,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
			} else if (cur != null) {
				cur.close();
			}
		}
		return bitmap;
	}
	
}
