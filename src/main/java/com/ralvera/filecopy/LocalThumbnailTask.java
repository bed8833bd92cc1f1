/*
 * Finds a MediaStore micro thumbnail for one file on a background thread, wraps it as a drawable,
 * and caches it under its path. It then passes the drawable, or null, with that path to the
 * callback on the UI thread. currentPath is written in the background step and read in
 * onPostExecute, so one task instance serves exactly one load.
 */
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
 * loads a MediaStore micro thumbnail; params[0] is the file name, params[1] the path
 */
class LocalThumbnailTask extends AsyncTask<String, Integer, Drawable> {

	/**
	 * Supplies the Context used for the MediaStore query and for resources, and the softCache map
	 * the result goes into.
	 */
	final DrawableCache thumbnailCache;
	IconCallback callback;
	String currentPath;
	
	public LocalThumbnailTask(DrawableCache thumbnailCache, IconCallback callback) {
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

	/**
	 * The callback gets currentPath rather than an argument, so this must follow loadThumbnail on
	 * the same instance.
	 */
	protected void onThumbnailLoaded(Drawable result) {
	
		// also called with null, for non-images and unindexed images
		callback.onIconLoaded(result, currentPath);
		super.onPostExecute(result);
		
	}
	
	/**
	 * Only names that FileIcon.isImage accepts are queried. The image's _ID is found by matching
	 * the DATA column exactly against the path, and that id is passed to getThumbnail. A non-image
	 * name, a null cursor or no matching row all give null.
	 */
	private Bitmap queryThumbnail(Context context, String fileName, String path) {

		Bitmap bitmap = null;
		if (FileIcon.isImage(fileName)) {
			ContentResolver resolver = context.getContentResolver();
			String[] projection = new String[] { MediaStore.Images.Media._ID };
			String selection = MediaStore.Images.Media.DATA + "=?";
			String selectionArgs[] = new String[] { path };
			Cursor cursor = resolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, selection, selectionArgs, null);
			// if the query found the image
			if (cursor != null && cursor.moveToFirst()) {
				// the cursor is closed before the thumbnail fetch
				int imageId = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Images.Media._ID));
				cursor.close();
				// A null options argument leaves decoding at its defaults.
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
			} else if (cursor != null) {
				cursor.close();
			}
		}
		return bitmap;
	}
	
}
