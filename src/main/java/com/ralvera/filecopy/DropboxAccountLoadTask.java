/*
 * Fetches the linked Dropbox account's details off the UI thread while a loading dialog is shown,
 * then opens the Dropbox tab in the launcher activity with items built from that account. The
 * dialog is created and shown in onPreExecute and dismissed in onPostExecute, both of which run on
 * the UI thread, so the field is set before it is read.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.ralvera.als.helpers.ProgressDialogs;

class DropboxAccountLoadTask extends AsyncTask<Void, Void, DropboxAPI.Account>{
	private ProgressDialog progressDialog;
	final LauncherActivity activity;

	DropboxAccountLoadTask(LauncherActivity activity){
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.create(activity.context, "",activity.getString(R.string.loading));
		progressDialog.show();
		super.onPreExecute();
	}
	@Override
	protected DropboxAPI.Account doInBackground(Void... params) {
		DropboxAPI.Account account = null;
		// A DropboxException is only printed, so the account stays null and buildDropboxItems
		// receives null in that case.
		try {
			account = DropboxUtil.api.accountInfo();
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return account;
	}
	@Override
	protected void onPostExecute(DropboxAPI.Account account) {
		progressDialog.dismiss();
		// The tab title comes from the dropbox_tab string, and the items are built on the UI
		// thread from the fetched account.
		activity.openStorage(activity.getString(R.string.dropbox_tab), activity.buildDropboxItems(account));
		super.onPostExecute(account);
	}
	
}
