package com.ralvera.als.bitmapfun.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dropbox.client2.exception.DropboxException;
import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.filecopy.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Pages through one folder's images (phone, NextDrive or Dropbox), loading each off the UI thread. */
public class ImageDetailActivity extends AppCompatActivity {

	private int						type;
	private String					deviceUid;
	private ArrayList<ImageItem>	images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail);

		Bundle extras = getIntent().getExtras();
		extras.setClassLoader(ImageItem.class.getClassLoader());
		type = extras.getInt("type");
		deviceUid = extras.getString("device_uid");
		// "images" holds one element: the list of the folder's images.
		ArrayList outer = extras.getParcelableArrayList("images");
		images = (ArrayList<ImageItem>) outer.get(0);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setCurrentItem(extras.getInt("startIndex"));
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImageDetailActivity.this);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			new ImageLoadTask(imageView).execute(images.get(position));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private class ImageLoadTask extends AsyncTask<ImageItem, Void, Bitmap> {

		private final ImageView imageView;

		ImageLoadTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(ImageItem... params) {
			ImageItem item = params[0];
			try {
				if (type == 0)
					return decode(item.path);
				InputStream in;
				if (type == 1)
					in = openUrl(item.url);
				else
					in = DropboxUtil.api.getFileStream(item.path, null);
				copy(in, item.cachePath);
				return decode(item.cachePath);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DropboxException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
		}
	}

	// The drive's password is kept Base64 encoded under its uid; the user name is always "userid".
	private InputStream openUrl(String url) throws IOException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String password = new String(Base64.decode(prefs.getString(deviceUid, ""), Base64.NO_WRAP));
		String auth = Base64.encodeToString(("userid:" + password).getBytes(), Base64.NO_WRAP);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + auth);
		return connection.getInputStream();
	}

	private static void copy(InputStream in, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}

	// Decodes at the largest power-of-two reduction that still covers the screen.
	private Bitmap decode(String path) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
				&& options.outHeight / (sampleSize * 2) >= metrics.heightPixels)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
