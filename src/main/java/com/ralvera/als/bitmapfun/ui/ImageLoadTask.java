/*
 * Fetches and decodes one image off the UI thread, then puts the bitmap into its page's ImageView.
 * The branch follows the activity's type. Type 0 decodes item.path on the phone. Type 1 downloads
 * item.url from the drive into item.cachePath. Other values stream item.path from Dropbox into
 * item.cachePath, and the cached file is then decoded.
 */
package com.ralvera.als.bitmapfun.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dropbox.client2.exception.DropboxException;
import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.DropboxUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Loads one image: a phone file as it is, a drive's or Dropbox's through its cache copy. */
class ImageLoadTask extends AsyncTask<ImageItem, Void, Bitmap> {
	final ImageDetailActivity activity;
	private final ImageView imageView;

	ImageLoadTask(ImageDetailActivity activity, ImageView imageView) {
		this.activity = activity;
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(ImageItem... params) {
		ImageItem item = params[0];
		try {
			if (activity.type == 0)
				return activity.decode(item.path);
			if (activity.type == 1)
				new ApiClient(activity).download(activity.deviceUid, item.url, new File(item.cachePath));
			else
				copy(DropboxUtil.api.getFileStream(item.path, null), item.cachePath);
			return activity.decode(item.cachePath);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Runs on the UI thread; this is the only place the view is touched.
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
	}

	private static void copy(InputStream in, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			// Both streams close even when a read or write throws.
			out.close();
			in.close();
		}
	}
}
