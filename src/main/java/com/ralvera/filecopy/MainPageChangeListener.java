/*
 * Forwards each page selected in the main ViewPager to MainActivity.switchTo, passing the new page
 * index.
 */
package com.ralvera.filecopy;

import android.support.v4.view.ViewPager;

class MainPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	final MainActivity activity;
	
	MainPageChangeListener(MainActivity activity){
		super();
		this.activity = activity;
	}
	
	@Override
	public void onPageSelected(int position){
		activity.switchTo(position);
	}
}
