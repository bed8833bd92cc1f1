/*
 * Shows a processing dialog, creates the folder at the path given as the first parameter on a
 * worker thread, then reloads the listing or shows an error dialog.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.ProgressDialogs;

//AsyncTask - create folder

class DropboxCreateFolderTask extends AsyncTask<Object, Boolean, Boolean> {

	/**
	 * Creates a folder at a full path and refreshes the listing on success.
	 */
	private ProgressDialog dialog;
	final DropboxBrowserFragment owner;

	DropboxCreateFolderTask(DropboxBrowserFragment dropboxBrowserFragment) {
		owner = dropboxBrowserFragment;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialogs.create(owner.appContext, "",
				owner.getStringSafe(R.string.processing));
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		try {
			// params[0] must be a String holding the full remote path.
			DropboxUtil.api.createFolder(((String) params[0]));
			return Boolean.valueOf(true);
		} catch (com.dropbox.client2.exception.DropboxException e) {
			e.printStackTrace();
		}
		// Every DropboxException ends here, so the caller only learns true or false.
		return Boolean.valueOf(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Dismissed before either outcome so the next dialog is not stacked over it.
		dialog.dismiss();
		if (result.booleanValue()) {
			// The new folder becomes visible only after this reload.
			owner.refreshPath();
		} else {
			owner.showSimpleDialog(owner.getStringSafe(R.string.error_new_folder),
					owner.getStringSafe(R.string.failed_to_create_folder));
		}
		super.onPostExecute(result);
	}
}
