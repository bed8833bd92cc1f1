/*
 * Fetches a 64x64 PNG thumbnail for one Dropbox path in the background and decodes it into a
 * Drawable. It then hands the Drawable and the path to the IconCallback on the UI thread, and the
 * callback uses the path as the tag of the row view.
 */
package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;

import com.ralvera.als.helpers.DropboxUtil;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

class DropboxThumbnailTask extends AsyncTask<String, Void, Drawable>{
	final DrawableCache cache;

	String path;
	IconCallback listener;

	public DropboxThumbnailTask(DrawableCache cache, IconCallback listener){
		this.cache = cache;
		this.listener = listener;
	}

	@Override
	protected Drawable doInBackground(String... params) {
		path = params[0];
		// This stays null on any Dropbox or IO failure, and the listener is still called with
		// null.
		Drawable thumbnail = null;
		try {
			DropboxAPI.DropboxInputStream thumbnailStream = DropboxUtil.api.getThumbnailStream(path, DropboxAPI.ThumbSize.ICON_64x64, DropboxAPI.ThumbFormat.PNG);
			thumbnail = Drawable.createFromStream(thumbnailStream, "src");
			thumbnailStream.close();
		} catch (DropboxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return thumbnail;
	}

	@Override
	protected void onPostExecute(Drawable result) {
		listener.onIconLoaded(result, path);
		super.onPostExecute(result);
	}

}
