/*
 * When posted, passes the pager's current page index to MainActivity.switchTo so that page is
 * shown.
 */
package com.ralvera.filecopy;

class FirstLoadRunnable implements Runnable {
	final MainActivity activity;

	FirstLoadRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.switchTo(activity.pager.getCurrentItem());
	}
}
