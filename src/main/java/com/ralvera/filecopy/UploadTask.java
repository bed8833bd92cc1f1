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
 * upload returns. Lock pairing and duplicate handling match DownloadTask.
 */
class UploadTask extends AsyncTask<String, String, Void> {
	final MoveMachine controller;
	long totalBytes = 0;
	long bytesDone = 0;
	int lastPercent = 0;
	ProgressDialog progressDialog;
	com.dropbox.client2.DropboxAPI.UploadRequest dropboxApi;
	List<String> uploadedPaths = new ArrayList<String>();

	private StorageFragment firstCallback;
	private StorageFragment secondCallback;

	public UploadTask(MoveMachine controller, StorageFragment firstCallback,
			StorageFragment secondCallback) {
		this.controller = controller;
		this.firstCallback = firstCallback;
		this.secondCallback = secondCallback;
	}

	@Override
	protected void onPreExecute() {
		// Only decision is reset here, since CancelUploadListener never touches the session.
		controller.decision = 0;
		progressDialog = ProgressDialogs.createProgress(controller.context,
				controller.context.getString(R.string.moving), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				controller.context.getString(R.string.cancel),
				new CancelUploadListener(this));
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
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		firstCallback.refreshPath();
		secondCallback.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void param) {
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		firstCallback.refreshPath();
		secondCallback.refreshPath();
		super.onPostExecute(param);
	}

	private void uploadFiles() {
		// Collect items and total size
		for (StorageClass i : (List<StorageClass>) MoveMachine.deviceList) {
			i.items = new ArrayList<StorageClass>();
			totalBytes += FileUtil.countSize(controller.context, i, i.items);
		}
		Logger.log("MoveMachine", "totalSize: " + String.valueOf(totalBytes));

		// Checked once against the summed size. When it fails nothing is moved, and onPostExecute
		// still releases the locks.
		if (!controller.hasSpaceLocal(totalBytes)) {
			controller.showLowStorageWarning(firstCallback);
			return;
		}

		// Move others
		for (StorageClass i : (List<StorageClass>) MoveMachine.deviceList) {
			if (this.isCancelled()) {
				break;
			}
			this.publishProgress(i.id);

			StorageClass j = null;
			for (StorageClass k : (List<StorageClass>) MoveMachine.entryList) {
				if (k.id.equals(i.id)) {
					j = k;
				}
			}
			// Same rule as DownloadTask. A decision of 2 removes the existing item and 4 skips;
			// otherwise the answer to showFileError decides, with 3 or 4 skipping.
			if (j != null) {
				if (controller.decision == 2) {
					try {
						DropboxUtil.api.delete(j.description);
					} catch (com.dropbox.client2.exception.DropboxException ex) {
						ex.printStackTrace();
					}
				} else if (controller.decision == 4) {
					continue;
				} else {
					controller.showFileError(firstCallback, i.id);
					
					if (controller.decision == 4 || controller.decision == 3) {
						continue;
					}
					try {
						DropboxUtil.api.delete(j.description);
					} catch (com.dropbox.client2.exception.DropboxException ex) {
						ex.printStackTrace();
					}
				}
			}

			for (StorageClass k : (List<StorageClass>) i.items) {
				if (this.isCancelled()) {
					break;
				}
				this.publishProgress(k.id);

				FileInputStream inStream = null;

				String destPath = MoveMachine.challengeKey.endsWith("/")?
						MoveMachine.challengeKey.substring(0, MoveMachine.challengeKey.length() - 1) :
						MoveMachine.challengeKey;

				// Same path mapping as DownloadTask: "/data/a/b.txt" under "/data/" moved to
				// "/backup/" gives "/backup/a/b.txt".
				destPath += k.description.substring(
						MoveMachine.password.endsWith("/")?
								MoveMachine.password.length() - 1 :
								MoveMachine.password.length());
				Logger.log("destPath", destPath);

				File targetFile = new File(k.description);
				
				String fsParent = targetFile.getParent();
				controller.deleteLocalFrom(
						controller.context, uploadedPaths, fsParent);

				try {
					if (k.type == 2) {
						Logger.log("Creating...", destPath);
						DropboxUtil.api.createFolder(destPath);
						uploadedPaths.add(k.description);
					} else {
						Logger.log("Moving...", k.description);
						inStream = new FileInputStream(targetFile);
						dropboxApi = DropboxUtil.api.putFileRequest(
								destPath, inStream, targetFile.length(), null,
								new UploadProgressListener(this));
						dropboxApi.upload();
						// Advanced only once the whole file is sent. UploadProgressListener adds
						// the in-file count on top of it.
						bytesDone += targetFile.length();
						// The source is deleted only after the upload call returns without
						// throwing.
						FileUtil.deleteRecursive(targetFile);
						FileUtil.scanFile(controller.context, targetFile);
					}
				} catch (com.dropbox.client2.exception.DropboxException ex) {
					uploadedPaths.clear();
					controller.showFileMoveError(controller.context, firstCallback);
					ex.printStackTrace();
				} catch (FileNotFoundException ex) {
					uploadedPaths.clear();
					controller.showFileMoveError(controller.context, firstCallback);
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
