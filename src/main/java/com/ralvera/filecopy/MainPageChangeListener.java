package com.ralvera.filecopy;

import android.support.v4.view.cm;

class MainPageChangeListener extends cm {

	final MainActivity activity;
	
	MainPageChangeListener(MainActivity activity){
		super();
		this.activity = activity;
	}
	
	/**
	 * Passes the given position straight to the activity's switchTo.
	 */
	@Override
	public void a(int position){
		activity.switchTo(position);
	}
}
