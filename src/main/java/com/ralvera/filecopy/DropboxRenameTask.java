/*
 * Moves a Dropbox entry to a new path off the UI thread. onPreExecute shows a processing dialog,
 * and doInBackground calls move with the old path and then the new path. onPostExecute dismisses
 * the dialog, then refreshes the fragment's listing on success or shows a rename error.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.ProgressDialogs;
import com.dropbox.client2.exception.DropboxException;

class DropboxRenameTask extends AsyncTask<Object, Void, Boolean>{
	
	final DropboxBrowserFragment fragment;
	private ProgressDialog progressDialog;

	DropboxRenameTask(DropboxBrowserFragment fragment){
		this.fragment = fragment;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.create(fragment.appContext, "", fragment.getStringSafe(R.string.processing));
		progressDialog.show();
		super.onPreExecute();
	}
	@Override
	protected Boolean doInBackground(Object... params) {
		Boolean renamed = null;
		try {
			// params[0] is the current path and params[1] the target path, and both must be
			// Strings for the casts to pass.
			DropboxUtil.api.move((String) params[0], (String) params[1]);
			renamed = true;
		} catch (DropboxException e) {
			e.printStackTrace();
			// Any DropboxException becomes false, which makes onPostExecute show the failure
			// dialog instead of refreshing.
			renamed = false;
		}
		return renamed;
	}
	@Override
	protected void onPostExecute(Boolean renamed) {
		progressDialog.dismiss();
		if (renamed) {
			fragment.refreshPath();
		} else {
			fragment.showSimpleDialog(fragment.getStringSafe(R.string.error_rename), fragment.getStringSafe(R.string.failed_to_rename));
		}
		super.onPostExecute(renamed);
	}

}
