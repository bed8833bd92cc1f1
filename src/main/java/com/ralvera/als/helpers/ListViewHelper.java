package com.ralvera.als.helpers;

import android.widget.ListView;

public class ListViewHelper {
	
	/**
	 * Only forwards its arguments to ItemAdapter.create.
	 */
	public static ItemAdapter create(
			ListView listView, 
			android.support.v7.app.AppCompatActivity activity,
			ActionModeListener listener) {
		return ItemAdapter.create(listView, activity, listener);
	}	
}
