/*
 * Shows a folder's images in a swiping pager. onCreate reads the intent's source type, drive uid
 * and image list into fields, and the pager adapter makes one page per image. Each page starts an
 * ImageLoadTask, which reads those fields and calls decode on a background thread. type picks the
 * loader's branch: 0 decodes the phone path directly, 1 downloads from the drive into cachePath,
 * and any other value fetches from Dropbox into cachePath.
 */
package com.ralvera.als.bitmapfun.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.ralvera.filecopy.R;

import java.util.ArrayList;

/** Pages through one folder's images (phone, NextDrive or Dropbox), loading each off the UI thread. */
public class ImageDetailActivity extends AppCompatActivity {

	int								type;
	String							deviceUid;
	ArrayList<ImageItem>			images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail);

		Bundle extras = getIntent().getExtras();
		// The class loader must be set before the list is read; otherwise unparcelling the
		// ImageItem elements may fail to find their class.
		extras.setClassLoader(ImageItem.class.getClassLoader());
		type = extras.getInt("type");
		deviceUid = extras.getString("device_uid");
		// "images" holds one element: the list of the folder's images.
		ArrayList outer = extras.getParcelableArrayList("images");
		images = (ArrayList<ImageItem>) outer.get(0);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(this));
		// This is set after the adapter because the page count comes from it. A missing startIndex
		// reads as 0, the first image.
		pager.setCurrentItem(extras.getInt("startIndex"));
	}

	// Decodes at the largest power-of-two reduction that still covers the screen.
	Bitmap decode(String path) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Halving stops once either side would drop below the screen. For example, a 3000x4000
		// image on a 1080x1920 screen gives 1500≥1080 and 2000≥1920, so the size becomes 2. Then
		// 750<1080 stops the loop, and the image decodes at 1500x2000.
		while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
				&& options.outHeight / (sampleSize * 2) >= metrics.heightPixels)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
