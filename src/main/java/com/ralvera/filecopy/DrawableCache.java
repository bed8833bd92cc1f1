package com.ralvera.filecopy;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import com.ralvera.als.helpers.ApiClient;

/**
 * Returns a cached drawable at once. On a miss, it starts a load task with the callback and
 * returns null.
 */
public class DrawableCache {
	/**
	 * The values must be SoftReferences wrapping Drawables, because the casts below rely on it.
	 */
	HashMap softCache = new HashMap();
	Context context;
	
	public DrawableCache(Context context) {
		this.context = context;
	}
	
	public Drawable loadDrawable(String path, IconCallback callback) {
		if (softCache.containsKey(path)) {
			SoftReference sr = (SoftReference) softCache.get(path);		
			Drawable image = (Drawable) sr.get();
			// The collector may clear a soft reference, and a cleared entry is treated as a miss.
			if (image != null)
				return image;
		}
		new ThumbnailLoadTask(this, callback).execute(path);
		return null;
	}
	
	public Drawable loadDrawable(String path, String type, IconCallback callback) {
		// This overload keys the cache by type rather than path, so every path of one type shares
		// one drawable.
		if (softCache.containsKey(type)) {
			SoftReference sr = (SoftReference) softCache.get(type);		
			Drawable image = (Drawable) sr.get();
			if (image != null)
				return image;
		}
		new ThumbnailLoadTask2(this, callback).execute(path, type);
		return null;
	}
	
	public Drawable loadDrawable(ApiClient session, String host, String type, String path, IconCallback callback) {
		if (softCache.containsKey(path)) {
			SoftReference sr = (SoftReference) softCache.get(path);		
			Drawable image = (Drawable) sr.get();
			if (image != null)
				return image;
		}
		new ThumbnailLoadTask3(this, session, callback).execute(host, type, path);
		return null;
	}
}
