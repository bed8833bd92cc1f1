/*
 * Deletes the selected items on a remote device through RemoteDeleter on a background thread,
 * while a progress dialog shows each item's id. An item is removed from host.items only when the
 * device replies true. A false reply and each of the three exception types all call the watchdog's
 * reportError, which blocks until the user answers. Cancelling stops before the next item, and
 * both cancellation and completion dismiss the dialog and refresh the host list.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ProgressDialogs;
import org.xmlpull.v1.XmlPullParserException;

class RemoteDeleteTask extends AsyncTask<Object, String, Void>{
	private Context context;
	private ProgressDialog progressDialog;
	private StorageFragment host;
	final DeleteWatchDog controller;
	
	public RemoteDeleteTask(DeleteWatchDog controller, Context context, StorageFragment host) {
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
		// One deleter and the watchdog's shared client serve the whole batch.
		RemoteDeleter deleter = new RemoteDeleter();
		// params[0] is the List<Integer> that DeleteWatchDog passed to execute.
		for (int position : (List<Integer>) params[0]) {
			if (! isCancelled()) {
				publishProgress(host.items.get(position).id);
				try {
					// host.passwordKey goes in as the uid and host.displayName as the ip; the
					// item's description is the remote path.
					if (deleter.deleteRemote(controller.client, host.passwordKey, host.displayName, host.items.get(position).description)) {
						// position is an unboxed int, so this removes by index, not by value.
						host.items.remove(position);
					} else {
						// The device refused the delete; this blocks until resumed, and the item
						// stays listed.
						controller.reportError(context, host);
					}
				} catch (IOException e) {
					// Every exception is treated like a refusal: it is reported, the thread waits
					// for the user, and the stack trace is logged.
					controller.reportError(context, host);
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					controller.reportError(context, host);
					e.printStackTrace();
				} catch (ApiException e) {
					controller.reportError(context, host);
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		return null;
	}
}
