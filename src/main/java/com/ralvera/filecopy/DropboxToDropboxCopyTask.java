/*
 * Copies CopyMachine's static sourceItems into destDir on Dropbox under a progress dialog with a
 * Cancel button. copyAll first sizes each source, collects its entries and checks local free
 * space. It then settles a name clash with destItems through the controller's overwrite prompt and
 * userChoice, and copies each entry: folders are created, and files pass through a cache file. The
 * upload listener reads uploadRequest, bytesDone, totalBytes and the percent fields directly. The
 * wifi and wake locks are held from onPreExecute until onCancelled or onPostExecute.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies the selected items to a Dropbox destination. Each file is downloaded to the external
 * cache and then uploaded from there, so progress covers both passes.
 */
class DropboxToDropboxCopyTask extends AsyncTask<String, String, Void> {
	/**
	 * Supplies the context, locks, dialogs, source and destination dirs, and the userChoice field
	 * that askOverwrite sets.
	 */
	final CopyMachine controller;
	ProgressDialog progressDialog;
	/**
	 * Fragment refreshed after a normal finish and passed to the error and overwrite dialogs.
	 */
	private StorageFragment callback;
	/**
	 * This is doubled after the free-space check, so the download and upload halves each fill up
	 * to 50 percent.
	 */
	long totalBytes = 0;
	/**
	 * Download bytes written to the cache across all files. Divided by the doubled totalBytes, it
	 * drives basePercent.
	 */
	private long bytesCopied = 0;
	/**
	 * This is the download share of the bar. It only ever rises.
	 */
	int basePercent = 0;
	/**
	 * The upload now running, kept so DropboxToDropboxCopyUploadListener can abort it after a
	 * cancel.
	 */
	DropboxAPI.UploadRequest uploadRequest;
	/**
	 * Sum of the sizes of files that are fully uploaded.
	 */
	long bytesDone = 0;
	/**
	 * This is the upload share, raised by DropboxToDropboxCopyUploadListener. The bar shows basePercent +
	 * currentPercent.
	 */
	int currentPercent = 0;

	public DropboxToDropboxCopyTask(CopyMachine controller, StorageFragment callback) {
		super();
		this.callback = callback;
		this.controller = controller;
	}

	protected void onPreExecute() {
		// Reset so that an answer such as replace-all from an earlier copy does not apply to this
		// one.
		controller.userChoice = 0;
		progressDialog = ProgressDialogs.createProgress(controller.context,
				controller.context.getString(R.string.copying), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				controller.context.getString(R.string.cancel),
				new DropboxToDropboxCopyCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		// AsyncTask runs exactly one of onCancelled or onPostExecute, so each acquire gets one
		// release.
		controller.wifiLock.acquire();
		controller.wakeLock.acquire();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		copyAll();
		return null;
	}

	/**
	 * messages[0] is the id of the source or entry that copyAll is now handling.
	 */
	protected void onProgressUpdate(String... messages) {
		progressDialog.setMessage(messages[0]);
		super.onProgressUpdate(messages);
	}

	/**
	 * After a cancel the listing is not refreshed, unlike after a normal finish.
	 */
	protected void onCancelled() {
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		super.onCancelled();
	}

	protected void onPostExecute(Void result) {
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		callback.refreshPath();
		super.onPostExecute(result);
	}

	private void copyAll() {

		// An item whose size lookup fails adds nothing to totalBytes and is emptied, so it is skipped.
		for (StorageClass root : CopyMachine.sourceItems) {
			// A fresh list for each run, so that totalSize can fill it and the copy loop later
			// walks whatever it holds.
			root.items = new ArrayList<StorageClass>();
			try {
				totalBytes += DropboxUtil.totalSize(controller.context, root,
						root.items);
			} catch (DropboxException e) {
				e.printStackTrace();
				root.items.clear();
			}
		}

		Logger.log("CopyMachine", "totalSize: " + totalBytes); 

		// The check uses the undoubled total because the cache holds one copy of each byte, not
		// two.
		if (controller.hasFreeSpace(totalBytes)) {
			// every byte is downloaded to the cache and then uploaded again
			totalBytes = totalBytes * 2;

			for (StorageClass root : CopyMachine.sourceItems) {

				// A cancel between sources ends the copy, and AsyncTask then runs onCancelled to
				// release the locks.
				if (isCancelled())
					return;

				publishProgress(root.id);
				// A source whose items could not be collected is left where it is.
				if (root.items.isEmpty()) {
					controller.showErrorDialog(controller.context, callback);
					continue;
				}
				StorageClass existingItem = null;
				// There is no break, so if several destination items share the id, the last one
				// wins.
				for (StorageClass entry : CopyMachine.destItems) {
					if (entry.id.equals(root.id)) {
						existingItem = entry;
					}
				}
				if (existingItem != null) {
					// userChoice: 2 replace all, 3 skip this one, 4 skip all
					if (controller.userChoice == 2) {
						try {
							// Replace-all deletes the clashing destination entry. A failed delete
							// is only logged, and the copy goes on.
							DropboxUtil.api
									.delete(existingItem.description);
						} catch (DropboxException e) {
							e.printStackTrace();
						}
					} else {
						if (controller.userChoice == 4)
							continue;
						// userChoice is read right after this returns, so the prompt must have set
						// it by then.
						controller.askOverwrite(callback, root.id);

						if (controller.userChoice == 4)
							continue;
						if (controller.userChoice == 3)
							continue;
						// Any other answer deletes the clashing entry before its contents are
						// copied.
						try {
							DropboxUtil.api
									.delete(existingItem.description);
						} catch (DropboxException e) {
							e.printStackTrace();
						}
					}
				}

				// Each entry is either a folder, recreated with createFolder, or a file, copied
				// through the cache.
				for (StorageClass item : root.items) {

					if (isCancelled())
						return;

					publishProgress(item.id);

					// Example: destRoot "/dst/" becomes "/dst". With sourceRoot "/src/" the source
					// is cut at 4, so "/src/a/b.txt" gives "/dst/a/b.txt". Without the slash,
					// sourceRoot is cut at its full length, with the same result.
					String destPath = controller.destDir
							.endsWith("/") ? controller.destDir
							.substring(0, controller.destDir
									.length() - 1)
							: controller.destDir;

					destPath = destPath
							+ item.description
									.substring(controller.sourceDir
											.endsWith("/") ? (controller.sourceDir
											.length() - 1)
											: (controller.sourceDir.length()));

					Logger.log("destPath", destPath);

					// The cache file is named by id and is deleted in finally whether the copy
					// succeeds or fails.
					File cacheFile = new File(controller.context.getExternalCacheDir(), item.id);

					FileOutputStream outputStream = null;
					FileInputStream inputStream = null;
					DropboxAPI.DropboxInputStream remoteStream = null;

					try {
						// Type 2 is handled as a folder: no bytes move, so progress does not
						// change.
						if (item.type == 2) {
							DropboxUtil.api.createFolder(destPath);
						} else {
							outputStream = new FileOutputStream(cacheFile);
							remoteStream = DropboxUtil.api.getFileStream(
									item.description, null);

							byte[] data = new byte[FileUtil.getBlockSize()];
							int bytesRead;
							// The loop stops at end of stream (-1) and also on a read that returns
							// 0 bytes.
							while ((bytesRead = remoteStream.read(data)) > 0) {
								// A cancel leaves the cache file partly written, and the check
								// after the loop keeps it from being uploaded.
								if (isCancelled())
									break;
								outputStream.write(data, 0, bytesRead);
								bytesCopied += bytesRead;
								// Example: 500 bytes to copy makes totalBytes 1000. After 250
								// bytes this gives 25, and a full download gives 50.
								int percentDone = (int) ((double) bytesCopied / totalBytes * 100);
								if (percentDone > basePercent) {
									basePercent = percentDone;
									progressDialog
											.setProgress(basePercent
													+ currentPercent);
								}
							}
							// This skips the upload of a half-written cache file. The finally
							// block still closes the streams and deletes it.
							if (isCancelled())
								continue;
							inputStream = new FileInputStream(cacheFile);
							// The length passed is the size of the cache file on disk.
							// uploadRequest is assigned before upload runs so the listener can
							// abort it.
							uploadRequest = DropboxUtil.api
									.putFileRequest(destPath, inputStream, cacheFile.length(),
											null,
											new DropboxToDropboxCopyUploadListener(this));
							uploadRequest.upload();
							// This is counted only after the whole upload, so the listener adds
							// its running count on top of earlier files.
							bytesDone += cacheFile.length();
						}
					} catch (FileNotFoundException e) {
						// A failure shows an error and goes on to the next entry, so the remaining
						// entries still copy.
						controller.showErrorDialog(controller.context, callback);
						e.printStackTrace();
					} catch (DropboxException e) {
						controller.showErrorDialog(controller.context, callback);
						e.printStackTrace();
					} catch (IOException e) {
						controller.showErrorDialog(controller.context, callback);
						e.printStackTrace();
					} finally {
						// Closing all three streams here covers every exit: normal end, exception,
						// and the continue after a cancel.
						try {
							if (remoteStream != null)
								remoteStream.close();
							if (outputStream != null)
								outputStream.close();
							if (inputStream != null)
								inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						FileUtil.deleteRecursive(cacheFile);
					}
				}
			}
		} else {
			// Nothing is copied when the cache cannot hold the sources, and onPostExecute still
			// releases the locks and refreshes.
			controller.showInsufficientStorage(callback);
		}
	}

}
