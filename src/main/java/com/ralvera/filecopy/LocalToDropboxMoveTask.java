/*
 * Runs a local-to-remote move as an AsyncTask. The UI-thread steps show a cancellable dialog and
 * hold the controller's wifi and wake locks. The background step sizes the selection, checks
 * remote space once, and resolves name clashes per root. It then creates remote folders or uploads
 * each file and deletes its local copy. Created folders' local paths collect in uploadedPaths,
 * which goes to deleteLocalFrom during the walk and to deleteLocalAll at the end.
 * LocalToDropboxMoveUploadListener reads bytesDone, totalBytes, lastPercent and uploadRequest for
 * progress, and clears uploadedPaths on cancel.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

/**
 * Moves the selected local items to the remote account and deletes each source file after its
 * upload returns. Lock pairing and duplicate handling match DropboxToNetMoveTask.
 */
class LocalToDropboxMoveTask extends AsyncTask<String, String, Void> {
	final MoveMachine controller;
	long totalBytes = 0;
	long bytesDone = 0;
	int lastPercent = 0;
	ProgressDialog progressDialog;
	com.dropbox.client2.DropboxAPI.UploadRequest uploadRequest;
	/**
	 * Local paths of folders already created remotely. Any upload error clears it, dropping every
	 * folder gathered before that point.
	 */
	List<String> uploadedPaths = new ArrayList<String>();

	private StorageFragment sourceCallback;
	private StorageFragment destCallback;

	public LocalToDropboxMoveTask(MoveMachine controller, StorageFragment sourceCallback,
			StorageFragment destCallback) {
		this.controller = controller;
		this.sourceCallback = sourceCallback;
		this.destCallback = destCallback;
	}

	@Override
	protected void onPreExecute() {
		// Only decision is reset here, since LocalToDropboxMoveCancelListener never touches the session.
		controller.decision = 0;
		progressDialog = ProgressDialogs.createProgress(controller.context,
				controller.context.getString(R.string.moving), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				controller.context.getString(R.string.cancel),
				new LocalToDropboxMoveCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		controller.wifiLock.acquire();
		controller.wakeLock.acquire();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		uploadFiles();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		// AsyncTask runs only one of onCancelled and onPostExecute, so each lock taken in
		// onPreExecute is released once. Both views are refreshed because a move changes the
		// source too.
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		destCallback.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void param) {
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		destCallback.refreshPath();
		super.onPostExecute(param);
	}

	private void uploadFiles() {
		// Collect items and total size
		for (StorageClass item : MoveMachine.sourceItems) {
			item.items = new ArrayList<StorageClass>();
			totalBytes += FileUtil.countSize(controller.context, item, item.items);
		}
		Logger.log("MoveMachine", "totalSize: " + String.valueOf(totalBytes));

		// Checked once against the summed size. When it fails nothing is moved, and onPostExecute
		// still releases the locks.
		if (!controller.hasSpaceDropbox(totalBytes)) {
			controller.showLowStorageWarning(sourceCallback);
			return;
		}

		// Move others
		for (StorageClass source : MoveMachine.sourceItems) {
			if (this.isCancelled()) {
				// break rather than return, so control still reaches the isCancelled check that
				// guards deleteLocalAll.
				break;
			}
			this.publishProgress(source.id);

			// When several destination entries share the id, the last one is taken as the clash.
			StorageClass existing = null;
			for (StorageClass entry : MoveMachine.destItems) {
				if (entry.id.equals(source.id)) {
					existing = entry;
				}
			}
			// Same rule as DropboxToNetMoveTask. A decision of 2 removes the existing item and 4 skips;
			// otherwise the answer to askOverwrite decides, with 3 or 4 skipping.
			if (existing != null) {
				if (controller.decision == 2) {
					try {
						DropboxUtil.api.delete(existing.description);
					} catch (com.dropbox.client2.exception.DropboxException ex) {
						ex.printStackTrace();
					}
				} else if (controller.decision == 4) {
					continue;
				} else {
					// decision is read right after askOverwrite returns. Any value other than 3 or
					// 4 deletes the remote entry before the upload.
					controller.askOverwrite(sourceCallback, source.id);
					
					if (controller.decision == 4 || controller.decision == 3) {
						continue;
					}
					try {
						DropboxUtil.api.delete(existing.description);
					} catch (com.dropbox.client2.exception.DropboxException ex) {
						ex.printStackTrace();
					}
				}
			}

			for (StorageClass file : source.items) {
				if (this.isCancelled()) {
					break;
				}
				this.publishProgress(file.id);

				FileInputStream inStream = null;

				String destPath = MoveMachine.destDir.endsWith("/")?
						MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1) :
						MoveMachine.destDir;

				// Same path mapping as DropboxToNetMoveTask: "/data/a/b.txt" under "/data/" moved to
				// "/backup/" gives "/backup/a/b.txt".
				destPath += file.description.substring(
						MoveMachine.sourceDir.endsWith("/")?
								MoveMachine.sourceDir.length() - 1 :
								MoveMachine.sourceDir.length());
				Logger.log("destPath", destPath);

				File sourceFile = new File(file.description);
				
				// Runs before every entry, folder or file, with the gathered folder paths and the
				// parent directory of this entry's local path.
				controller.deleteLocalFrom(
						controller.context, uploadedPaths, sourceFile.getParent());

				try {
					if (file.type == 2) {
						Logger.log("Creating...", destPath);
						DropboxUtil.api.createFolder(destPath);
						// The path is recorded only after createFolder returns without throwing.
						uploadedPaths.add(file.description);
					} else {
						Logger.log("Moving...", file.description);
						inStream = new FileInputStream(sourceFile);
						uploadRequest = DropboxUtil.api.putFileRequest(
								destPath, inStream, sourceFile.length(), null,
								new LocalToDropboxMoveUploadListener(this));
						uploadRequest.upload();
						// Advanced only once the whole file is sent. LocalToDropboxMoveUploadListener adds
						// the in-file count on top of it.
						bytesDone += sourceFile.length();
						// The source is deleted only after the upload call returns without
						// throwing.
						FileUtil.deleteRecursive(sourceFile);
						FileUtil.scanFile(controller.context, sourceFile);
					}
				} catch (com.dropbox.client2.exception.DropboxException ex) {
					// The error is shown and the loop moves on to the next entry. Sources already
					// deleted after earlier uploads stay deleted.
					uploadedPaths.clear();
					controller.showFileMoveError(controller.context, sourceCallback);
					ex.printStackTrace();
				} catch (FileNotFoundException ex) {
					uploadedPaths.clear();
					controller.showFileMoveError(controller.context, sourceCallback);
					ex.printStackTrace();
				} finally {
					try {
						if (inStream != null) {
							inStream.close();
						}
					} catch (IOException ex) {}
				}
			}
		}

		// A cancel leaves the source folders: they may still hold what was not moved.
		if (!isCancelled())
			controller.deleteLocalAll(controller.context, uploadedPaths);
	}
}
