package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;

import com.ralvera.als.helpers.DropboxUtil;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

class ThumbnailLoadTask extends AsyncTask<String, Void, Drawable>{
	final DrawableCache outer;

	String path;
	IconCallback listener;

	public ThumbnailLoadTask(DrawableCache _c, IconCallback _il){
		this.outer = _c;
		this.listener = _il;
	}

	@Override
	protected Drawable doInBackground(String... params) {
		path = (String) params[0];
		Drawable d = null;
		try {
			DropboxAPI.DropboxInputStream thumbnailStream = DropboxUtil.api.getThumbnailStream(path, DropboxAPI.ThumbSize.ICON_64x64, DropboxAPI.ThumbFormat.PNG);
			d = Drawable.createFromStream(thumbnailStream, "src");
			thumbnailStream.close();
		} catch (DropboxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}

	@Override
	protected void onPostExecute(Drawable result) {
		listener.onIconLoaded(result, path);
		super.onPostExecute(result);
	}

}
