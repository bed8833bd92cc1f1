/*
 * Exposes MultiSelectHelper.create under a ListViewHelper entry point taking a ListView, an
 * AppCompatActivity and an ActionModeListener.
 */
package com.ralvera.als.helpers;

import android.widget.ListView;

public class ListViewHelper {
	
	/**
	 * Only forwards its arguments to MultiSelectHelper.create.
	 */
	public static MultiSelectHelper create(
			ListView listView, 
			android.support.v7.app.AppCompatActivity activity,
			ActionModeListener listener) {
		return MultiSelectHelper.create(listView, activity, listener);
	}	
}
