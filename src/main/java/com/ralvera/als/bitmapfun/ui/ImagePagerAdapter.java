/*
 * Builds the detail pager's pages on demand. Each page is a bare, full-size ImageView that an
 * ImageLoadTask fills in later, and the view itself is the key object the pager tracks.
 */
package com.ralvera.als.bitmapfun.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** A page for each image of ImageDetailActivity's folder. */
class ImagePagerAdapter extends PagerAdapter {
	final ImageDetailActivity activity;

	ImagePagerAdapter(ImageDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This holds because instantiateItem returns the view itself as the page's key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A new task starts every time the pager recreates a page, so a revisited image is fetched
		// and decoded again.
		new ImageLoadTask(activity, imageView).execute(activity.images.get(position));
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
