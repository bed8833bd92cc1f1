/*
 * Opens a Dropbox file through a link. While a loading dialog shows, it asks the API for a media
 * URL of the entry at the given position, using the entry's description as the path. It then hands
 * the entry's name and the URL to FileUtil.openUrl.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ProgressDialogs;

class OpenLinkTask extends AsyncTask<Integer, Void, Void> {

	private ProgressDialog dialog;
	final DropboxBrowserFragment owner;

	OpenLinkTask(DropboxBrowserFragment dropboxBrowserFragment) {
		owner = dropboxBrowserFragment;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialogs.create(owner.appContext, "",
				owner.getStringSafe(R.string.loading));
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Integer... position) {
		try {
			String url = DropboxUtil.api.media(
					owner.items.get(position[0].intValue())
							.description, false).url;
			FileUtil.openUrl(owner.appContext,
					owner.items.get(position[0].intValue()).id,
					url);
		} catch (com.dropbox.client2.exception.DropboxException e) {
			// On a DropboxException a read-error dialog names the file. The loading dialog is
			// dismissed in onPostExecute either way.
			owner.showSimpleDialog(owner.getStringSafe(R.string.error_file_read), owner.items.get(position[0].intValue()).id
					+ " " + owner.getStringSafe(R.string.failed_to_read_file));
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		dialog.dismiss();
		super.onPostExecute(result);
	}
}
