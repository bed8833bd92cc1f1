/*
 * Opens the paste screen for the tapped storage, handing it the tapped index, the intermediary
 * activity's whole storage list and its pending action code.
 */
package com.ralvera.filecopy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

class IntermediaryItemClickListener implements AdapterView.OnItemClickListener {
	final IntermediaryActivity activity;

	IntermediaryItemClickListener(IntermediaryActivity activity){
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Intent intent = new Intent(activity.context, PasteActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("index", position);
		bundle.putParcelableArrayList("storages", activity.storages);

		bundle.putInt("action", activity.action);

		intent.putExtras(bundle);
		// The action value doubles as the request code, so the returned result can be matched to
		// the kind of action that was started.
		activity.startActivityForResult(intent, activity.action);
	}
}
