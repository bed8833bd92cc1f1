/*
 * Downloads one remote file to the external cache behind a progress dialog. onPreExecute shows the
 * dialog with a cancel button, doInBackground streams the file and moves the bar, and the ending
 * decides the rest: onPostExecute opens the file, while onCancelled deletes the partial copy.
 * outputFile is the state shared between the worker and onCancelled.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ProgressDialogs;
import com.ralvera.als.helpers.ToastHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//AsyncTask-download file

class DropboxDownloadFileTask extends AsyncTask<Object, String, File> {

	/**
	 * Downloads one file into the external cache dir under its id, with a cancellable progress
	 * dialog, then opens it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set in doInBackground and read by onCancelled to remove the partial download.
	 */
	private File outputFile;
	final DropboxBrowserFragment owner;

	DropboxDownloadFileTask(DropboxBrowserFragment dropboxBrowserFragment) {
		owner = dropboxBrowserFragment;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.createProgress(owner.appContext,
				owner.getStringSafe(R.string.loading), "");
		// The cancel button is wired to this task before the dialog appears.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				owner.getStringSafe(R.string.cancel), new DropboxDownloadFileCancelListener(
						this));
		progressDialog.show();
		progressDialog.setProgress(0);
		super.onPreExecute();
	}

	@Override
	protected File doInBackground(Object... params) {
		// The id is the cache file name, so files of the same name in different folders share one
		// cache file.
		String name = ((StorageClass) params[0]).id;

		int lastProgress = 0;
		// Stored in the field before any bytes are written, so a cancel during the download knows
		// which file to delete.
		outputFile = new File(owner.appContext.getExternalCacheDir(), name);
		// Shows the file name as the dialog message.
		publishProgress(name);

		FileOutputStream fos = null;
		com.dropbox.client2.DropboxAPI.DropboxInputStream inputStream = null;
		try {
			fos = new FileOutputStream(outputFile);
			// The entry's description serves as the remote path.
			inputStream = DropboxUtil.api.getFileStream(
					((StorageClass) (params[0])).description, null);

			// Total size taken from the download's metadata; it is the divisor for progress.
			long totalBytes = inputStream.getFileInfo().getFileSize();
			long readBytes = 0;
			int progress = 0;
			// The buffer size comes from FileUtil, the same block size the lock task uses for its
			// copies.
			byte[] buffer = new byte[FileUtil.getBlockSize()];
			int bytesRead;
			// Stops at end of stream or once cancelled. After cancel, onCancelled runs instead of
			// onPostExecute and deletes the partial file.
			while ((bytesRead = inputStream.read(buffer)) > 0
					&& !isCancelled()) {
				fos.write(buffer, 0, bytesRead);
				readBytes += bytesRead;
				// Example: 512 of 2048 bytes read gives 25. The dialog is updated only when this
				// value rises.
				progress = (int) (100 * ((double) readBytes / totalBytes));
				if (progress > lastProgress) {
					progressDialog.setProgress(progress);
					lastProgress = progress;
				}
			}

			// Returned even when the loop ended by cancellation, but in that case onPostExecute
			// does not run.
			return outputFile;
		} catch (FileNotFoundException e) {
			// Each failure shows the same error dialog naming the file, and the stack trace is
			// printed.
			owner.showSimpleDialog(owner.getStringSafe(R.string.error_file_read), name
					+ " " + owner.getStringSafe(R.string.failed_to_read_file));
			e.printStackTrace();
		} catch (com.dropbox.client2.exception.DropboxException e) {
			owner.showSimpleDialog(owner.getStringSafe(R.string.error_file_read), name
					+ " " + owner.getStringSafe(R.string.failed_to_read_file));
			e.printStackTrace();
		} catch (IOException e) {

			owner.showSimpleDialog(owner.getStringSafe(R.string.error_file_read), name
					+ " " + owner.getStringSafe(R.string.failed_to_read_file));
			e.printStackTrace();
		} finally {
			// Both streams are closed on every path, success or failure.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only after a failure, once the error dialog has been shown.
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// values[0] is the file name published at the start of doInBackground.
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		// Removes the partial file so a cancelled download leaves nothing in the cache.
		FileUtil.deleteRecursive(outputFile);
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(File result) {
		progressDialog.dismiss();
		// null means a failure that was already reported, so nothing is opened; if openFile
		// returns false the user gets a toast.
		if (result != null && !FileUtil.openFile(owner.appContext, result)) {
			ToastHelper.show(owner.appContext, owner.getStringSafe(R.string.unsupported_format));
		}
		super.onPostExecute(result);
	}
}
