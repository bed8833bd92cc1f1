package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;

import com.ralvera.als.helpers.DropboxUtil;
import com.dropbox.client2.f;
import com.dropbox.client2.k;
import com.dropbox.client2.l;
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
			f thumbnailStream = DropboxUtil.api.a(path, l.ICON_64x64, k.PNG);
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
