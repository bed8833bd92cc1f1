package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.dropbox.client2.c_2;
import com.dropbox.client2.exception.DropboxException;
import com.ralvera.als.helpers.ProgressDialogs;

class DropboxAccountLoadTask extends AsyncTask<Void, Void, c_2>{
	private ProgressDialog progressDialog;
	final LauncherActivity activity;

	DropboxAccountLoadTask(LauncherActivity _a){
		this.activity = _a;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.show(activity.context, "",activity.getString(R.string.loading));
		progressDialog.show();
		super.onPreExecute();
	}
	@Override
	protected c_2 doInBackground(Void... params) {
		c_2 account = null;
		try {
			account = DropboxUtil.api.b();
		} catch (DropboxException e) {
			e.printStackTrace();
		}
		return account;
	}
	@Override
	protected void onPostExecute(c_2 account) {
		progressDialog.dismiss();
		activity.addTab(activity.getString(R.string.dropbox_tab), activity.buildDropboxItems(account));
		super.onPostExecute(account);
	}
	
}
