/*
 * Supplies the main ViewPager's pages from MainActivity's tabs array. The array length gives the
 * page count, each tab's title gives the page title, and each tab's type picks the fragment class.
 * findFragment lets callers reach the live fragment behind a page.
 */
package com.ralvera.filecopy;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {

	final MainActivity activity;
	
	public MainPagerAdapter(MainActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		StorageFragment fragment = null;
		// Type 0 gives a FileBrowserFragment, 1 a FileListFragment and 2 a DropboxBrowserFragment.
		// Any other type returns null.
		switch(activity.tabs[position].type){
		case 0:
			fragment = new FileBrowserFragment();
			break;
		case 1:
			fragment = new FileListFragment();
			break;
		case 2:
			fragment = new DropboxBrowserFragment();
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return activity.tabs.length;
	}
	
	@Override
	public CharSequence getPageTitle(int position){
		return activity.tabs[position].title;
	}
	
	// Returns the fragment already attached by the pager, or a new one if none exists yet
	public Fragment findFragment(int position){
		// Rebuilds the tag that FragmentPagerAdapter gives the fragments it adds: the pager id
		// plus the item id, which equals the position unless getItemId is overridden. A fresh
		// fragment returned by getItem is not added to the manager.
		String tag = makeFragmentTag(activity.pager.getId(), position);
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return fragment == null ? getItem(position) : fragment;
	}
	
	private String makeFragmentTag(int viewId, int childId){
		return "android:switcher:" + viewId + ":" + childId;
	}

}
