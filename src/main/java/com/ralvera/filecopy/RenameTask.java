package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.ProgressDialogs;
import com.dropbox.client2.exception.DropboxException;

class RenameTask extends AsyncTask<Object, Void, Boolean>{
	
	final DropboxBrowserFragment activity;
	private ProgressDialog progressDialog;

	RenameTask(DropboxBrowserFragment _a){
		this.activity = _a;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.create(activity.appContext, "", activity.getStringSafe(R.string.processing));
		progressDialog.show();
		super.onPreExecute();
	}
	@Override
	protected Boolean doInBackground(Object... params) {
		Boolean ret = null;
		try {
			DropboxUtil.api.move((String) params[0], (String) params[1]);
			ret = true;
		} catch (DropboxException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	@Override
	protected void onPostExecute(Boolean rename) {
		progressDialog.dismiss();
		if (rename) {
			activity.refreshPath();
		} else {
			activity.showSimpleDialog(activity.getStringSafe(R.string.error_rename), activity.getStringSafe(R.string.failed_to_rename));
		}
		super.onPostExecute(rename);
	}

}
