/*
 * Keeps thumbnails in memory by path behind soft references, so the garbage collector may reclaim
 * them under memory pressure. Each of the three loadDrawable overloads returns a cached image at
 * once. Otherwise it starts a background thumbnail task for Dropbox, local or network sources,
 * hands that task the IconCallback, and returns null.
 */
package com.ralvera.filecopy;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import com.ralvera.als.helpers.ApiClient;

public class DrawableCache {
	/**
	 * Maps a path to a SoftReference holding a Drawable; an entry whose referent was cleared
	 * counts as a miss.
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
			// When the reference was cleared, control falls through to reload, and the stale entry
			// stays in the map.
			if (image != null)
				return image;
		}
		new DropboxThumbnailTask(this, callback).execute(path);
		return null;
	}
	
	public Drawable loadDrawable(String fileName, String path, IconCallback callback) {
		// This overload keys the cache by the path, its second argument; the file name only decides
		// whether a thumbnail is looked up.
		if (softCache.containsKey(path)) {
			SoftReference sr = (SoftReference) softCache.get(path);		
			Drawable image = (Drawable) sr.get();
			if (image != null)
				return image;
		}
		new LocalThumbnailTask(this, callback).execute(fileName, path);
		return null;
	}
	
	/**
	 * Only path keys the cache; deviceUid and host are passed on to the task.
	 */
	public Drawable loadDrawable(ApiClient client, String deviceUid, String host, String path, IconCallback callback) {
		if (softCache.containsKey(path)) {
			SoftReference sr = (SoftReference) softCache.get(path);		
			Drawable image = (Drawable) sr.get();
			if (image != null)
				return image;
		}
		new NetThumbnailTask(this, client, callback).execute(deviceUid, host, path);
		return null;
	}
}
