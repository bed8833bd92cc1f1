/*
 * Runs a local-to-remote copy as an AsyncTask. onPreExecute shows a cancellable dialog and takes
 * the owner's wifi and wake locks. The background step sizes every selected root, checks free
 * space once, then walks each root's entries, creating folders or uploading files. onPostExecute
 * or onCancelled releases both locks, dismisses the dialog and refreshes the destination view. The
 * percentage is drawn by LocalToDropboxCopyUploadListener from this task's totalSize,
 * uploadedBytes, lastPercent and uploadRequest.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Uploads the local entries under CopyMachine.sourceItems to destDir through
 * DropboxUtil.api. Entries of type 2 go through api.createFolder(destPath) without a stream.
 */
class LocalToDropboxCopyTask extends AsyncTask<String, String, Void> {
	ProgressDialog progressDialog;
	long totalSize = 0;
	long uploadedBytes = 0;
	/**
	 * Only ever raised, because the listener writes it only when a larger percentage comes in.
	 */
	int lastPercent = 0;
	com.dropbox.client2.DropboxAPI.UploadRequest uploadRequest;

	private StorageFragment sourceCallback;
	private StorageFragment destCallback;
	final CopyMachine owner;

	public LocalToDropboxCopyTask(CopyMachine owner, StorageFragment sourceCallback,
			StorageFragment destCallback) {
		this.owner = owner;
		this.sourceCallback = sourceCallback;
		this.destCallback = destCallback;
	}

	@Override
	protected void onPreExecute() {
		// There is no standing answer to name clashes at start. Cancel is seen only through
		// isCancelled and the progress listener.
		owner.userChoice = 0;
		progressDialog = ProgressDialogs.createProgress(owner.context,
				owner.context.getString(R.string.copying), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				owner.context.getString(R.string.cancel),
				new LocalToDropboxCopyCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);

		// AsyncTask calls exactly one of finish and onCancelled, and each releases both locks, so
		// every acquire here is matched by a single release.
		owner.wifiLock.acquire();
		owner.wakeLock.acquire();

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		return copyAll(params);
	}

	protected Void copyAll(String... params) {
		uploadFiles();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		updateMessage(values);
	}

	protected void updateMessage(String... values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		destCallback.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}

	protected void finish(Void result) {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		destCallback.refreshPath();
		super.onPostExecute(result);
	}

	private void uploadFiles() {
		// Each root gets a fresh list that countSize fills. The upload loop below walks that same
		// list, so this pass must run first.
		for (StorageClass root : CopyMachine.sourceItems) {
			root.items = new ArrayList<StorageClass>();

			totalSize += FileUtil.countSize(owner.context, root, root.items);
		}
		Logger.log("CopyMachine", "totalSize: " + String.valueOf(totalSize));

		// Each byte is counted once, on upload, so unlike DropboxToNetCopyTask the total is not doubled.
		if (owner.hasFreeSpace(totalSize)) {
			for (StorageClass root : CopyMachine.sourceItems) {

				// Cancel is checked before each root and each entry, so a cancel during an upload
				// takes effect only after that upload returns or is aborted.
				if (isCancelled())
					return;
				publishProgress(root.id);

				// The last destination entry with the same id is taken as the clash. A root
				// without one is uploaded with no question.
				StorageClass existing = null;
				for (StorageClass entry : CopyMachine.destItems) {
					if (entry.id.equals(root.id)) {
						existing = entry;
					}
				}
				if (existing != null) {
					// The choice codes match DropboxToNetCopyTask: 2 replaces, 4 skips, and otherwise the
					// user is asked.
					if (owner.userChoice == 2) {
						try {
							DropboxUtil.api.delete(existing.description);
						} catch (com.dropbox.client2.exception.DropboxException e) {
							e.printStackTrace();
						}
					} else if (owner.userChoice == 4) {
						continue;
					} else {
						// userChoice is read as soon as askOverwrite returns. A 3 also skips, and
						// any other value deletes the remote entry before its replacement is
						// uploaded.
						owner.askOverwrite(sourceCallback, root.id);
						if (owner.userChoice == 4
								|| owner.userChoice == 3) {
							continue;
						}
						try {
							DropboxUtil.api.delete(existing.description);
						} catch (com.dropbox.client2.exception.DropboxException e) {
							e.printStackTrace();
						}
					}
				}

				for (StorageClass item : root.items) {
					if (isCancelled())
						return;
					publishProgress(item.id);

					// Dropping one trailing slash from destDir keeps a single separator before the
					// relative part, which starts with the source's slash.
					String destRootTrimmed = CopyMachine.destDir
							.endsWith("/") ? CopyMachine.destDir.substring(0,
							CopyMachine.destDir.length() - 1)
							: CopyMachine.destDir;
					// This uses the same path mapping as DropboxToNetCopyTask, for example "/src/a/b" to
					// "/dst/a/b".
					String destPath = destRootTrimmed
							+ item.description.substring(CopyMachine.sourceDir
									.endsWith("/") ? CopyMachine.sourceDir
									.length() - 1 : CopyMachine.sourceDir.length());

					Logger.log("destPath", destPath);

					FileInputStream in = null;
					File fromFile = new File(item.description);

					try {
						if (item.type == 2) {
							DropboxUtil.api.createFolder(destPath);
						} else {

							in = new FileInputStream(fromFile);

							// uploadedBytes holds only finished files, and LocalToDropboxCopyUploadListener
							// adds the bytes of the file in progress.
							uploadRequest = DropboxUtil.api.putFileRequest(destPath,
									in, fromFile.length(), null, new LocalToDropboxCopyUploadListener(
											this));
							uploadRequest.upload();
							uploadedBytes += fromFile.length();

						}

					} catch (com.dropbox.client2.exception.DropboxException e) {
						// An error on one entry only shows a dialog, and the loop goes on with the
						// next entry.
						owner.showErrorDialog(owner.context, sourceCallback);
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						owner.showErrorDialog(owner.context, sourceCallback);
						e.printStackTrace();
					} finally {
						// Close errors are ignored here.
						try {
							if (in != null)
								in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} else {
			// Nothing is uploaded, but onPostExecute still runs and releases the locks.
			owner.showInsufficientStorage(sourceCallback);
		}
	}
}
