/*
 * moveFiles sizes every root in MoveMachine.sourceItems, checks remote space with hasSpaceRemote,
 * and then handles each item in two steps: download into a cache file named by its id, then upload
 * with FileUploader. The Dropbox source of a file is deleted only after its upload reports
 * success. Remote folders created along the way collect in uploadedPaths, which is passed to
 * deleteDropboxFrom before each item and to deleteDropboxAll at the end. Any failure or cancel
 * empties that list. Download progress is kept in lastPercent, and upload progress arrives through
 * progressHandler as messageOffset.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

/**
 * Moves the selected items to the remote account on a background thread. It shows a cancellable
 * progress dialog and holds the Wi-Fi and wake locks for the whole run.
 */
class DropboxToNetMoveTask extends AsyncTask<String, String, Void> {
	/**
	 * Provides the context, the session, the locks, the overwrite prompt with its decision field,
	 * and the Dropbox clean-up calls.
	 */
	final MoveMachine controller;
	/**
	 * totalBytes is doubled before copying starts, and bytesDone counts downloaded bytes only.
	 */
	private long totalBytes = 0;
	private long bytesDone = 0;
	/**
	 * Package-private because DropboxToNetMoveProgressHandler reads lastPercent and writes
	 * messageOffset. The dialog always shows their sum.
	 */
	int lastPercent = 0;
	int messageOffset = 0;
	ProgressDialog progressDialog;
	/**
	 * Created with the task, so it runs on the looper of the thread that constructs the task.
	 */
	Handler progressHandler = new DropboxToNetMoveProgressHandler(this);

	/**
	 * sourceFragment receives errors, prompts and the low-storage warning. Both fragments are
	 * refreshed when the task ends.
	 */
	private StorageFragment sourceFragment;
	private StorageFragment destFragment;

	public DropboxToNetMoveTask(MoveMachine controller, StorageFragment sourceFragment,
			StorageFragment destFragment) {
		this.controller = controller;
		this.sourceFragment = sourceFragment;
		this.destFragment = destFragment;
	}

	@Override
	protected void onPreExecute() {
		// Reset so that the first existing destination item prompts again. This also clears a
		// cancel left on the shared session by an earlier run.
		controller.decision = 0;
		controller.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(controller.context,
				controller.context.getString(R.string.moving), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				controller.context.getString(R.string.cancel),
				new DropboxToNetMoveCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		// Each acquire is matched by a release in onCancelled or onPostExecute. AsyncTask calls
		// only one of the two.
		controller.wifiLock.acquire();
		controller.wakeLock.acquire();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		// All network work, including the Dropbox deletes, runs here off the main thread.
		moveFiles();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// values[0] is the id of the root or item now being handled.
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		sourceFragment.refreshPath();
		destFragment.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void param) {
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		sourceFragment.refreshPath();
		destFragment.refreshPath();
		super.onPostExecute(param);
	}

	private void moveFiles() {
		// Declared outside the loop and reassigned per item, so finally always deletes the current
		// item's cache file.
		File targetFile;

		// Collect items and total size
		for (StorageClass root : MoveMachine.sourceItems) {
			// A fresh list per run keeps items from an earlier run from piling up. If totalSize
			// throws, that item adds nothing to the total and is emptied, so the move skips it.
			root.items = new ArrayList<StorageClass>();
			try {
				totalBytes += DropboxUtil.totalSize(controller.context, root, root.items);
			} catch (com.dropbox.client2.exception.DropboxException ex) {
				ex.printStackTrace();
				root.items.clear();
			}
		}
		Logger.log("MoveMachine", "totalSize: " + String.valueOf(totalBytes));

		// Given the undoubled total, which is the real number of bytes to be uploaded.
		if (controller.hasSpaceRemote(MoveMachine.destUid, MoveMachine.destIp, totalBytes)) {
			// Doubled only after the space check, which needs the real size. The local read counts
			// against the doubled total, so on its own it reaches at most 50, and messageOffset
			// supplies the rest. Example: 100 bytes become 200, and reading all 100 shows 50.
			totalBytes *= 2;

			// The session receives the doubled total, matching the denominator the download
			// percent uses.
			controller.session.setProgressHandler(progressHandler, totalBytes);

			// Remote folders created in this run. The list is cleared after any failure, so only a
			// clean stretch of items is passed on.
			List<String> uploadedPaths = new ArrayList<String>();

			// Move others
			for (StorageClass root : MoveMachine.sourceItems) {
				if (this.isCancelled()) {
					break;
				}
				this.publishProgress(root.id);
				// A source whose items could not be collected is left where it is.
				if (root.items.isEmpty()) {
					controller.showFileMoveError(controller.context, sourceFragment);
					continue;
				}

				StorageClass existingItem = null;
				// There is no break, so the last match wins.
				for (StorageClass entry : MoveMachine.destItems) {
					if (entry.id.equals(root.id)) {
						existingItem = entry;
					}
				}
				if (existingItem != null) {
					// A decision of 2 replaces without asking and 4 skips without asking.
					// Otherwise askOverwrite runs, and decision is read as soon as it returns,
					// where 3 or 4 skips this item.
					if (controller.decision == 2) {
						try {
							// A failure to delete is only printed, and this root is still moved.
							new RemoteDeleter().deleteRemote(controller.session, MoveMachine.destUid,
									MoveMachine.destIp, existingItem.description);
						} catch (IOException ex) {
							ex.printStackTrace();
						} catch (XmlPullParserException ex) {
							ex.printStackTrace();
						} catch (ApiException ex) {
							ex.printStackTrace();
						}
					} else if (controller.decision == 4) {
						continue;
					} else {
						// askOverwrite is expected to have set decision by the time it returns,
						// because it is read on the next line.
						controller.askOverwrite(sourceFragment, root.id);

						if (controller.decision == 4 || controller.decision == 3) {
							continue;
						}
						try {
							new RemoteDeleter().deleteRemote(controller.session, MoveMachine.destUid,
									MoveMachine.destIp, existingItem.description);
						} catch (IOException ex) {
							ex.printStackTrace();
						} catch (XmlPullParserException ex) {
							ex.printStackTrace();
						} catch (ApiException ex) {
							ex.printStackTrace();
						}
					}
				}

				for (StorageClass item : root.items) {
					if (this.isCancelled()) {
						break;
					}
					// Each item's id replaces the root's id in the dialog message.
					this.publishProgress(item.id);

					FileOutputStream outStream = null;

					// Drops a trailing slash from destPath and keeps the leading slash of the
					// relative part. Example: destPath "/backup/", sourcePath "/data/" and
					// description "/data/a/b.txt" give "/backup/a/b.txt".
					String destPath = MoveMachine.destDir.endsWith("/") ? MoveMachine.destDir.substring(0,
							MoveMachine.destDir.length() - 1)
							: MoveMachine.destDir;

					destPath += item.description
							.substring(MoveMachine.sourceDir.endsWith("/") ? MoveMachine.sourceDir.length() - 1
									: MoveMachine.sourceDir.length());
					Logger.log("destPath", destPath);

					// Scratch copy in the external cache, named by id. The finally block deletes
					// it after every item, even on continue.
					targetFile = new File(controller.context.getExternalCacheDir(), item.id);
					com.dropbox.client2.DropboxAPI.DropboxInputStream dis = null;

					String dbParent = DropboxUtil.parentPath(item.description);
					// Called for every item before it is handled, passing uploadedPaths as it
					// stands and this item's Dropbox parent path.
					controller.deleteDropboxFrom(uploadedPaths, dbParent);

					try {
						if (item.type == 2) {
							Logger.log("Creating...", destPath);
							// A failed folder creation shows an error and continues. The finally
							// block still runs for this item.
							if (!new RemoteFolderCreator().createRemoteFolder(controller.session,
									MoveMachine.destUid, MoveMachine.destIp, destPath)) {
								controller.showFileMoveError(controller.context, sourceFragment);
								continue;
							} else {
								// Recorded only after the remote folder was created.
								uploadedPaths.add(item.description);
							}
						} else {
							Logger.log("Moving...", item.description);
							// Opening the stream creates the cache file, or truncates a leftover
							// with the same id.
							outStream = new FileOutputStream(targetFile);
							dis = DropboxUtil.api.getFileStream(item.description, null);
							int readSize = 0;
							byte[] buff = new byte[FileUtil.getBlockSize()];
							// Stops at end of data or on cancel, and a partial copy is never
							// uploaded.
							while ((readSize = dis.read(buff)) > 0 && !this.isCancelled()) {
								outStream.write(buff, 0, readSize);
								bytesDone += readSize;
								int percent = (int) (100 * ((double) bytesDone / totalBytes));
								// lastPercent only rises, so the bar never moves back.
								if (percent > lastPercent) {
									lastPercent = percent;
									progressDialog.setProgress(lastPercent + messageOffset);
								}
							}
							if (!this.isCancelled()) {
								// Example: a 5 MB file is read in full, uploaded, and only then
								// removed from Dropbox. A failed upload keeps the source.
								if (new FileUploader().uploadFile(controller.session, MoveMachine.destUid,
										MoveMachine.destIp, targetFile, destPath)) {
									// Reached only when the upload reports success.
									DropboxUtil.api.delete(item.description);
								} else {
									// Any failure empties uploadedPaths, so later clean-up only
									// gets paths recorded after it.
									uploadedPaths.clear();
									controller.showFileMoveError(controller.context, sourceFragment);
									continue;
								}
							} else {
								// A cancel keeps the Dropbox source and empties the list. The next
								// iteration's isCancelled check ends the loop.
								uploadedPaths.clear();
								continue;
							}
						}
					} catch (com.dropbox.client2.exception.DropboxException ex) {
						// Every failure shows an error and empties uploadedPaths, and the loop
						// goes on with the next item.
						uploadedPaths.clear();
						controller.showFileMoveError(controller.context, sourceFragment);
						ex.printStackTrace();
					} catch (IOException ex) {
						// A cancel during the transfer removes whatever was already written at
						// destPath remotely.
						if (this.isCancelled()) {
							try {
								new RemoteDeleter().deleteRemote(controller.session, MoveMachine.destUid,
										MoveMachine.destIp, destPath);
							} catch (IOException ex1) {
								ex1.printStackTrace();
							} catch (XmlPullParserException ex1) {
								ex1.printStackTrace();
							} catch (ApiException ex1) {
								ex1.printStackTrace();
							}
						} else {
							controller.showFileMoveError(controller.context, sourceFragment);
						}
						uploadedPaths.clear();
						ex.printStackTrace();
					} catch (XmlPullParserException ex) {
						uploadedPaths.clear();
						controller.showFileMoveError(controller.context, sourceFragment);
						ex.printStackTrace();
					} catch (ApiException ex) {
						uploadedPaths.clear();
						controller.showFileMoveError(controller.context, sourceFragment);
						ex.printStackTrace();
					} finally {
						try {
							// Both streams are closed on success, failure, continue and cancel
							// alike. A failure to close is only printed.
							if (dis != null) {
								dis.close();
							}
							if (outStream != null) {
								outStream.close();
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}

						FileUtil.deleteRecursive(targetFile);
					}
				}
			}

			// A cancel leaves the source folders: they may still hold what was not moved.
			if (!isCancelled())
				controller.deleteDropboxAll(uploadedPaths);
		} else {
			// Nothing is moved when remote space is short; only the warning is shown.
			controller.showLowStorageWarning(sourceFragment);
		}
	}
}
