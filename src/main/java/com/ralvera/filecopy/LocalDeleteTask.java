/*
 * Deletes the selected local files on a background thread while a progress dialog shows each
 * item's id. Each position's description is taken as a file path. On success the item is removed
 * from host.items. On failure the watchdog's reportError blocks this thread until the user
 * answers. Cancelling stops before the next item, and both cancellation and completion dismiss the
 * dialog and refresh the host list.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.List;

import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ProgressDialogs;

class LocalDeleteTask extends AsyncTask<Object, String, Void>{
	private Context context;
	private ProgressDialog progressDialog;
	private StorageFragment host;
	final DeleteWatchDog controller;
	
	public LocalDeleteTask(DeleteWatchDog controller, Context context, StorageFragment host) {
		this.controller = controller;
		this.context = context;
		this.host = host;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.create(context, 
				context.getString(R.string.deleting), "");
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... positions) {
		return deleteItems(positions);
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		showProgress(values);
	}
	
	protected void showProgress(String... item) {
		progressDialog.setMessage(item[0]);
		super.onProgressUpdate(item);
	}
	
	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		host.refreshList();
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onDeleteFinished(result);
	}
	
	protected void onDeleteFinished(Void result) {
		progressDialog.dismiss();
		host.refreshList();
		super.onPostExecute(result);
	}
	
	protected Void deleteItems(Object... params) {
		// params[0] is the List<Integer> that DeleteWatchDog passed to execute.
		for (int position : (List<Integer>) params[0]) {
			// Checked once per item; a file delete already started still completes.
			if (! isCancelled()) {
				publishProgress(host.items.get(position).id);
				// A false return sends control to reportError, and the item stays in the list.
				if (FileUtil.deleteWithScan(context, 
						new File(host.items.get(position).description))) {
					// position is an unboxed int, so this removes by index, not by value.
					host.items.remove(position);
				} else {
					controller.reportError(context, host);
				}
			} else {
				break;
			}
		}
		return null;
	}
}
