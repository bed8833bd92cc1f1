/*
 * Reads the storages list and the action code from the intent extras, and both must be present. It
 * binds the storages to a sticky-header list whose clicks go to IntermediaryItemClickListener.
 */
package com.ralvera.filecopy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the storages to copy or move into; the chosen one opens as the destination pane.
 */
public class IntermediaryActivity extends AppCompatActivity {

	Context context;
	ArrayList storages;
	int action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intermediary);
		context = this;
		storages = getIntent().getExtras().getParcelableArrayList("storages");
		action = getIntent().getExtras().getInt("action");

		StickyListHeadersListView list = (StickyListHeadersListView) findViewById(R.id.storage_list);
		list.setAdapter(new IntermediaryStorageAdapter(this, this, storages));
		list.setOnItemClickListener(new IntermediaryItemClickListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child leaves this list open for another choice. Any other result code is
		// passed back to this activity's caller and this screen closes.
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode);
			finish();
		}
	}
}
