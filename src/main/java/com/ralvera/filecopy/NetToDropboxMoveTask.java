/*
 * Runs the move in three steps. onPreExecute resets the machine's decision and cancel flag, shows
 * a cancellable dialog, and takes the wifi and wake locks. The worker thread sums the sizes,
 * checks the space, then for each file downloads it to the cache, uploads it, and deletes the
 * remote original. Folders recreated on Dropbox are collected in uploadedPaths and handed to
 * deleteRemoteAll at the end, but only if the run was not cancelled. Exactly one of onPostExecute
 * and onCancelled releases the locks, closes the dialog and refreshes both fragments.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.CopyUtil;
import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * moves remote items to a Dropbox path by downloading each file into the external cache, uploading
 * it, then deleting the remote original
 */
class NetToDropboxMoveTask extends AsyncTask<String, String, Void> {

	final MoveMachine owner;
	/**
	 * Bound to the looper of the thread that constructs the task, because the default Handler
	 * constructor is used.
	 */
	Handler progressHandler = new NetToDropboxMoveProgressHandler(this);

	ProgressDialog progressDialog;
	private StorageFragment sourceFragment;
	private StorageFragment destFragment;
	/**
	 * kept so NetToDropboxMoveUploadListener can abort the running upload
	 */
	DropboxAPI.UploadRequest uploadRequest;
	/**
	 * read by NetToDropboxMoveUploadListener, which divides by it; doubled before the transfer starts
	 */
	long totalSize = 0;
	/**
	 * This counts the bytes of files whose upload has finished. The upload listener adds the
	 * current file's bytes on top of it.
	 */
	long uploadedSize = 0;
	/**
	 * reportedPercent is the upload share and only rises. currentPercent is the handler's latest
	 * download share. The dialog shows their sum.
	 */
	int reportedPercent = 0;
	int currentPercent = 0;
	/**
	 * a field rather than a local so NetToDropboxMoveUploadListener can empty it on cancel
	 */
	List<String> uploadedPaths = new ArrayList<String>();

	public NetToDropboxMoveTask(MoveMachine owner, StorageFragment sourceFragment,
			StorageFragment destFragment) {
		this.owner = owner;
		this.sourceFragment = sourceFragment;
		this.destFragment = destFragment;
	}

	@Override
	protected void onPreExecute() {
		// A decision of 0 is neither 2 nor 4, so the first name clash asks the user.
		owner.decision = 0;
		owner.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.moving), "");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel),
				new NetToDropboxMoveCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);

		// These locks are released in finish or in onCancelled, whichever AsyncTask calls.
		owner.wifiLock.acquire();
		owner.wakeLock.acquire();

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		moveFiles();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		setProgressMessage(values);
	}

	protected void setProgressMessage(String[] values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		sourceFragment.refreshPath();
		destFragment.refreshPath();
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
		sourceFragment.refreshPath();
		destFragment.refreshPath();
		super.onPostExecute(result);
	}

	private void moveFiles() {
		
		for(StorageClass item : MoveMachine.sourceItems) {
			item.items = new ArrayList<StorageClass>();
			// after a failed size count that item adds nothing to totalSize and is emptied, so it is
			// skipped
			try {
				// For example, items of 200 and 100 bytes give totalSize 300.
				totalSize += CopyUtil.collectItems(owner.session, MoveMachine.sourceUid,
						MoveMachine.sourceIp, owner.context, item, item.items);
			} catch (IOException e) {
				e.printStackTrace();
				item.items.clear();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				item.items.clear();
			} catch (ApiException e) {
				e.printStackTrace();
				item.items.clear();
			}
		}

		Logger.log("MoveMachine", "totalSize: " + String.valueOf(totalSize));

		// checked against local space because every file passes through the cache; the check uses
		// the size before doubling
		if(owner.hasSpaceDropbox(totalSize)) {
		
			// progress covers both the download and the upload of every file
			totalSize *= 2;
			// e.g. 300 bytes to move give a progress total of 600
			owner.session.setProgressHandler(progressHandler, totalSize);
	
			for (StorageClass source : MoveMachine.sourceItems) {
				if (isCancelled())
					break;
				publishProgress(source.id);
				// A source whose items could not be collected is left where it is.
				if (source.items.isEmpty()) {
					owner.showFileMoveError(owner.context, sourceFragment);
					continue;
				}
				// an item with the same name already exists at the destination
				StorageClass existingItem = null;
				// If several destination entries share the id, the last one matching wins.
				for (StorageClass entry : MoveMachine.destItems)
					if (entry.id.equals(source.id))
						existingItem = entry;
				if (existingItem != null) {
					// conflict handling as in the other moves; the existing Dropbox entry is
					// deleted and a failed delete is only logged
					if (owner.decision == 2) {
						try {
							DropboxUtil.api.delete(existingItem.description);
						} catch (DropboxException e) {
							e.printStackTrace();
						}
					} else if (owner.decision == 4) {
						continue;
					} else {
						// decision is read right after this call. An answer of 3 or 4 skips the
						// item and leaves the source untouched; any other answer deletes the
						// existing Dropbox entry first.
						owner.askOverwrite(sourceFragment, source.id);
						if (owner.decision == 4
								|| owner.decision == 3)
							continue;
						try {
							DropboxUtil.api.delete(existingItem.description);
						} catch (DropboxException e) {
							e.printStackTrace();
						}
					}
				}
				for (StorageClass file : source.items) {
					if (!isCancelled()) {
						publishProgress(file.id);
						// destination root without trailing slash plus the path relative to the source root
						String destPath = (MoveMachine.destDir.endsWith("/")
								? MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1)
								: MoveMachine.destDir)
								+ file.description.substring(MoveMachine.sourceDir.endsWith("/")
										? MoveMachine.sourceDir.length() - 1
										: MoveMachine.sourceDir.length());
						// For example, destDir "/Dropbox/", sourceDir "/share/" and description
						// "/share/x/y.jpg" give "/Dropbox" plus "/x/y.jpg".
						Logger.log("destPath", destPath);
						// the file is downloaded into the cache and uploaded from there
						File cache = new File(owner.context.getExternalCacheDir(), file.id);
						// When the check fails, an error is shown and the file is skipped, so its
						// remote original stays.
						if (!NetToNetMoveTask.isInsideDirectory(owner.context.getExternalCacheDir(), cache)) {
							owner.showFileMoveError(owner.context, sourceFragment);
							continue;
						}
						FileInputStream fis = null;
						String parentDir = CopyUtil.getParentPath(file.description);
						// Every file hands the folder list and its own parent path to
						// deleteRemoteFrom, and this happens before the download is attempted.
						owner.deleteRemoteFrom(uploadedPaths, parentDir);
						try {
							// An entry of type 2 only creates the Dropbox folder and records its
							// source description. The continue still runs the finally block.
							switch (file.type) {
							case 2:
								Logger.log("Creating...", destPath);
								DropboxUtil.api.createFolder(destPath);
								uploadedPaths.add(file.description);
								continue;
							}
							Logger.log("Moving...", file.description);
							new FileDownloader().downloadFile(owner.session,
									MoveMachine.sourceUid, MoveMachine.sourceIp,
									file.path, cache);
							// a cancel during the download skips the upload and the delete,
							// leaving the original in place
							if (!isCancelled()) {
								fis = new FileInputStream(cache);
								uploadRequest = DropboxUtil.api
										.putFileRequest(destPath, fis, cache.length(), null,
												new NetToDropboxMoveUploadListener(this));
								uploadRequest.upload();
								// added only after a full upload, so the listener's percentage
								// starts from the right base for the next file
								uploadedSize += cache.length();
								// the original is deleted only once upload() returns without an
								// exception
								new RemoteDeleter().deleteRemote(owner.session,
										MoveMachine.sourceUid, MoveMachine.sourceIp,
										file.description);
							} else {
								// When cancelled after the download, the folder list is emptied
								// just as on a failure.
								uploadedPaths.clear();
							}

						} catch (DropboxException e) {
							// Every failure empties the folder list and shows an error. This
							// includes the exception from an upload aborted by a cancel, so an
							// error is also shown when cancelled. Folders recorded up to that
							// point are therefore never passed to deleteRemoteAll.
							uploadedPaths.clear();
							owner.showFileMoveError(owner.context, sourceFragment);
							e.printStackTrace();
						} catch (IOException e) {
							uploadedPaths.clear();
							owner.showFileMoveError(owner.context, sourceFragment);
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							uploadedPaths.clear();
							owner.showFileMoveError(owner.context, sourceFragment);
							e.printStackTrace();
						} catch (ApiException e) {
							uploadedPaths.clear();
							owner.showFileMoveError(owner.context, sourceFragment);
							e.printStackTrace();
						} finally {
							// runs for folders, failures and cancels alike: the stream is closed
							// and the cached copy removed before the next file
							if (fis != null) {
								try {
									// A failed close is ignored; the cached copy is deleted right
									// after either way.
									fis.close();
								} catch (IOException e) {
								}
							}
							FileUtil.deleteRecursive(cache);
						}
					} else
						break;
				}
			}
			// A cancel leaves the source folders: they may still hold what was not moved.
			if (!isCancelled())
				owner.deleteRemoteAll(uploadedPaths);

		} else {
			// Nothing has been moved at this point, and onPostExecute still runs and releases the
			// locks.
			owner.showLowStorageWarning(sourceFragment);
			return;
		}
	}
	
}
