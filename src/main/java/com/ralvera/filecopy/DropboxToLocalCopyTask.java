/*
 * Copies Dropbox entries to local storage on an AsyncTask. onPreExecute shows a cancellable
 * progress dialog and takes the Wi-Fi and wake locks, and doInBackground runs copyAll. After that,
 * onPostExecute or onCancelled releases the locks and refreshes finishCallback. copyAll makes two
 * passes: the first fills each root's items list and sums totalBytes, and the second copies each
 * root's items, prompting through controller when a destination entry has the same id. Folders are
 * created with ensureDirectory and files are streamed block by block, with the percent taken
 * against totalBytes. A cancel mid-file leaves the half-written file in partialFile for
 * onCancelled to delete.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies the selected Dropbox items straight into local destination files. There is no cache step,
 * so each byte counts once toward progress.
 */
class DropboxToLocalCopyTask extends AsyncTask<String, String, Void> {
	/**
	 * Supplies the context, the Wi-Fi and wake locks, destDir and sourceDir, and the overwrite
	 * prompt whose answer is read back from its userChoice.
	 */
	final CopyMachine controller;
	/**
	 * callback is passed to error dialogs and to the overwrite prompt, while finishCallback is
	 * only refreshed when the task ends.
	 */
	private StorageFragment callback, finishCallback;
	private ProgressDialog progressDialog;
	/**
	 * totalBytes comes from the sizing pass and bytesDone grows by each block written, so their
	 * ratio drives the bar.
	 */
	private long totalBytes = 0, bytesDone = 0;
	/**
	 * This is the last destination path touched.
	 */
	private File destFile;
	/**
	 * The destination file whose download a cancel cut short, which onCancelled deletes.
	 */
	private File partialFile;
	/**
	 * Highest percent sent to the dialog so far. It starts at 0 and only rises.
	 */
	private int currentPercent = 0;

	public DropboxToLocalCopyTask(CopyMachine controller, StorageFragment callback, StorageFragment finishCallback) {
		super();
		this.callback = callback;
		this.controller = controller;
		this.finishCallback = finishCallback;
	}

	protected void onPreExecute() {
		// Cleared so that a replace-all or skip-all answer from an earlier run does not apply to
		// this one.
		controller.userChoice = 0;
		progressDialog = ProgressDialogs.createProgress(controller.context, controller.context.getString(R.string.copying), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				controller.context.getString(R.string.cancel),
				new DropboxToLocalCopyCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		// Only one of onCancelled and onPostExecute runs, so each lock is released once.
		controller.wifiLock.acquire();
		controller.wakeLock.acquire();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		copyAll();
		return null;
	}

	protected void onProgressUpdate(String... messages) {
		// messages[0] is the id given to publishProgress, either a root's id or one of its items'
		// ids.
		progressDialog.setMessage(messages[0]);
		super.onProgressUpdate(messages);
	}

	protected void onCancelled() {
		controller.wifiLock.release();
		controller.wakeLock.release();
		if (partialFile != null)
			FileUtil.deleteRecursive(partialFile);
		// Runs after the partial file is deleted, so the refreshed listing no longer shows it.
		finishCallback.refreshPath();
		super.onCancelled();
	}

	protected void onPostExecute(Void result) {
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		finishCallback.refreshPath();
		super.onPostExecute(result);
	}

	private void copyAll() {
		// An item whose size lookup fails adds nothing to totalBytes and is emptied, so it is skipped.
		for (StorageClass root : CopyMachine.sourceItems) {
			root.items = new ArrayList<StorageClass>();
			try {
				// totalSize is given root.items to fill and returns the byte count added to the
				// total. The copy loop below then walks that same list.
				totalBytes += DropboxUtil.totalSize(controller.context, root, root.items);
			} catch (DropboxException e) {
				e.printStackTrace();
				root.items.clear();
			}
		}

		Logger.log("CopyMachine", "totalSize: " + totalBytes); 
		
		for (StorageClass root : CopyMachine.sourceItems) {
			if (isCancelled())
				return;
			
			// The root's id is shown before its items are checked, so an empty root still names
			// itself in the dialog.
			publishProgress(root.id);
			// A source whose items could not be collected is left where it is.
			if (root.items.isEmpty()) {
				controller.showErrorDialog(controller.context, callback);
				continue;
			}
			StorageClass existingItem = null;
			// There is no break, so the last destination item with a matching id wins.
			for (StorageClass entry : CopyMachine.destItems) {
				if (entry.id.equals(root.id)) {
					existingItem = entry;
				}
			}
			if (existingItem != null) {
				// userChoice: 2 replace all, 3 skip this one, 4 skip all
				if (controller.userChoice == 2) {
					// Under replace-all, the existing target is removed before its contents are
					// copied in.
					FileUtil.deleteRecursive(new File(existingItem.description));
				} else {
					if (controller.userChoice == 4)
						continue;
					// userChoice is read right after this returns, so the prompt must have set it
					// by then.
					controller.askOverwrite(callback, root.id);

					if (controller.userChoice == 4)
						continue;
					if (controller.userChoice == 3)
						continue;
					// Reached for any answer other than 3 or 4, so the old entry is deleted before
					// the copy starts.
					FileUtil.deleteRecursive(new File(existingItem.description));
				}
			}

			for (StorageClass item : root.items) {
				if (isCancelled())
					return;
				
				publishProgress(item.id);

				// Example: destRoot "/dst/" with source "/src/a/b.txt" under sourceRoot "/src/"
				// gives "/dst/a/b.txt".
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
				
				// Stored in a field so that the cancel branch can hand it to partialFile.
				destFile = new File(destPath);
				FileOutputStream outputStream = null;
				DropboxAPI.DropboxInputStream remoteStream = null;

				try {
					// Type 2 entries are created as folders and add no bytes to progress.
					if (item.type == 2) {
						// ensureDirectory is given the local destination File, and scanDirectory
						// then runs on it.
						new RemoteFolderCreator().ensureDirectory(destFile);
						FileUtil.scanDirectory(controller.context, destFile);
					} else {
						// Opening the stream creates the file, or truncates an existing one,
						// before any Dropbox data is read.
						outputStream = new FileOutputStream(destFile);
						remoteStream = DropboxUtil.api.getFileStream(item.description, null);

						byte[] data = new byte[FileUtil.getBlockSize()];
						int bytesRead;
						// The loop ends when read returns 0 or -1. On a cancel, the block just
						// read is dropped and not written.
						while ((bytesRead = remoteStream.read(data)) > 0) {
							if (isCancelled()) {
								partialFile = destFile;
								break;
							}
							outputStream.write(data, 0, bytesRead);
							bytesDone += bytesRead;
							// Example: 400 of 1000 bytes gives 40. The dialog is updated only when
							// the percent rises.
							int percentDone = (int) ((double) bytesDone / totalBytes * 100);
							if (percentDone > currentPercent) {
								currentPercent = percentDone;
								progressDialog.setProgress(currentPercent);
							}
						}
						// This is also reached after a cancel break, with a partial file, which
						// onCancelled then deletes through partialFile.
						FileUtil.scanFile(controller.context, destFile);
					}
				} catch (FileNotFoundException e) {
					// A failure on one item shows an error, and the loop goes on to the next item
					// of the same root.
					controller.showErrorDialog(controller.context, callback);
					e.printStackTrace();
				} catch (DropboxException e) {
					controller.showErrorDialog(controller.context, callback);
					e.printStackTrace();
				} catch (IOException e) {
					controller.showErrorDialog(controller.context, callback);
					e.printStackTrace();
				} finally {
					// Both streams are closed whether the item finished, failed or was cut short.
					// A failure to close is only printed.
					try {
						if (remoteStream != null)
							remoteStream.close();
						if (outputStream != null)
							outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
