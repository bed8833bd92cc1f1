/*
 * Runs the copy in three steps. onPreExecute resets the machine's conflict choice and cancel flag,
 * shows a cancellable progress dialog, and takes the wifi and wake locks. The worker thread first
 * sums the size of every source item and checks the space, then copies file by file through the
 * cache. Exactly one of onPostExecute and onCancelled then releases the locks, closes the dialog
 * and refreshes both fragments. Progress is shared with the handler and the upload listener
 * through the size and percent fields.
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

import org.xmlpull.v1.XmlPullParserException;

/**
 * copies drive items to a Dropbox path by downloading each file into the external cache and
 * uploading it from there; the drive keeps its originals
 */
class NetToDropboxCopyTask extends AsyncTask<String, String, Void> {

	final CopyMachine machine;
	/**
	 * Built during field initialisation with the default constructor, so it is bound to the looper
	 * of the thread that creates the task, normally the UI thread.
	 */
	Handler progressHandler = new NetToDropboxCopyProgressHandler(this);

	ProgressDialog progressDialog;
	private StorageFragment sourceCallback;
	private StorageFragment destCallback;
	/**
	 * kept so NetToDropboxCopyUploadListener can abort the running upload
	 */
	DropboxAPI.UploadRequest uploadRequest;
	/**
	 * read by NetToDropboxCopyUploadListener, which divides by it; doubled before the transfer starts
	 */
	long totalSize = 0;
	/**
	 * This counts the bytes of files whose upload has finished. The upload listener adds the
	 * current file's bytes on top of it.
	 */
	long uploadedSize = 0;
	/**
	 * uploadPercent is raised only by the upload listener. downloadPercent holds the handler's
	 * latest arg1. The dialog always shows the sum of the two.
	 */
	int uploadPercent = 0;
	int downloadPercent = 0;

	public NetToDropboxCopyTask(CopyMachine machine, StorageFragment sourceCallback,
			StorageFragment destCallback) {
		this.machine = machine;
		this.sourceCallback = sourceCallback;
		this.destCallback = destCallback;
	}

	@Override
	protected void onPreExecute() {
		// A choice of 0 is neither 2 nor 4, so the first name clash of this run asks the user.
		machine.userChoice = 0;
		machine.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(machine.context, machine.context.getString(R.string.copying), "");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, machine.context.getString(R.string.cancel),
				new NetToDropboxCopyCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);

		// These locks are released in finish or in onCancelled, whichever AsyncTask calls.
		machine.wifiLock.acquire();
		machine.wakeLock.acquire();

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		uploadFiles();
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
		machine.wifiLock.release();
		machine.wakeLock.release();
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		destCallback.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}

	protected void finish(Void result) {
		machine.wifiLock.release();
		machine.wakeLock.release();
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		destCallback.refreshPath();
		super.onPostExecute(result);
	}

	private void uploadFiles() {
		
		for(StorageClass item : CopyMachine.sourceItems) {
			item.items = new ArrayList<StorageClass>();
			// after a failed size count that item adds nothing to totalSize and is emptied, so it is
			// skipped
			try {
				// For example, items of 100 and 50 bytes give totalSize 150, which is checked for
				// space and then doubled to 300.
				totalSize += CopyUtil.collectItems(machine.session, CopyMachine.sourceUid,
						CopyMachine.sourceIp, machine.context, item, item.items);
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

		Logger.log("CopyMachine", "totalSize: " + String.valueOf(totalSize));

		// checked against the Dropbox quota with the size before doubling
		if(machine.hasFreeSpace(totalSize)) {
		
			// progress covers both the download and the upload of every file
			totalSize *= 2;
			// The same doubled total is handed to the session and divided by in the upload
			// listener, so both progress shares use one scale.
			machine.session.setProgressHandler(progressHandler, totalSize);
	
			for (StorageClass source : CopyMachine.sourceItems) {
				if (isCancelled())
					break;
				publishProgress(source.id);
				// A source whose items could not be collected is left where it is.
				if (source.items.isEmpty()) {
					machine.showErrorDialog(machine.context, sourceCallback);
					continue;
				}
				// an item with the same name already exists at the destination
				StorageClass resource = null;
				// If several destination entries share the id, the last one matching wins.
				for (StorageClass res : CopyMachine.destItems)
					if (res.id.equals(source.id))
						resource = res;
				if (resource != null) {
					// the existing Dropbox entry is deleted and a failed delete is only logged
					if (machine.userChoice == 2) {
						try {
							DropboxUtil.api.delete(resource.description);
						} catch (DropboxException e) {
							e.printStackTrace();
						}
					} else if (machine.userChoice == 4) {
						continue;
					} else {
						// userChoice is read right after this call, so the answer must already be
						// stored when the call returns. An answer of 3 or 4 skips the item; any
						// other answer deletes the existing entry. A choice of 2 or 4 made here
						// also covers later clashes without asking.
						machine.askOverwrite(sourceCallback, source.id);
						if (machine.userChoice == 4
								|| machine.userChoice == 3)
							continue;
						try {
							DropboxUtil.api.delete(resource.description);
						} catch (DropboxException e) {
							e.printStackTrace();
						}
					}
				}
				for (StorageClass file : source.items) {
					if (!isCancelled()) {
						publishProgress(file.id);
						// destination root without trailing slash plus the path relative to the source root
						String destPath = (CopyMachine.destDir.endsWith("/")
								? CopyMachine.destDir.substring(0, CopyMachine.destDir.length() - 1)
								: CopyMachine.destDir)
								+ file.description.substring(CopyMachine.sourceDir.endsWith("/")
										? CopyMachine.sourceDir.length() - 1
										: CopyMachine.sourceDir.length());
						// For example, destDir "/Backup/", sourceDir "/share/" and description
						// "/share/a/b.txt" give "/Backup" plus "/a/b.txt", that is
						// "/Backup/a/b.txt".
						Logger.log("destPath", destPath);
						// the file is downloaded into the cache and uploaded from there
						File cache = new File(machine.context.getExternalCacheDir(), file.id);
						// When the check fails, an error is shown and the file is skipped before
						// anything is downloaded.
						if (!NetToNetMoveTask.isInsideDirectory(machine.context.getExternalCacheDir(), cache)) {
							machine.showErrorDialog(machine.context, sourceCallback);
							continue;
						}
						FileInputStream fis = null;
						try {
							// An entry of type 2 only creates a Dropbox folder. Its continue still
							// runs the finally block, which removes the unused cache path.
							switch (file.type) {
							case 2:
								Logger.log("Creating...", destPath);
								DropboxUtil.api.createFolder(destPath);
								continue;
							}
							Logger.log("Copying...", file.description);
							new FileDownloader().downloadFile(machine.session,
									CopyMachine.sourceUid, CopyMachine.sourceIp,
									file.path, cache);
							// a cancel during the download skips the upload
							if (!isCancelled()) {
								// The cached file is not changed between the two length reads, so
								// the declared upload size and the amount added to uploadedSize
								// agree.
								fis = new FileInputStream(cache);
								uploadRequest = DropboxUtil.api
										.putFileRequest(destPath, fis, cache.length(), null,
												new NetToDropboxCopyUploadListener(this));
								// The upload blocks this worker thread until it ends. It ends
								// early only when the listener calls abort.
								uploadRequest.upload();
								// added only after a full upload, so the listener's percentage
								// starts from the right base for the next file
								uploadedSize += cache.length();
							}

						} catch (DropboxException e) {
							// a cancel aborts the upload, which then throws
							if (!isCancelled())
								machine.showErrorDialog(machine.context, sourceCallback);
							e.printStackTrace();
						} catch (IOException e) {
							if (!isCancelled())
								machine.showErrorDialog(machine.context, sourceCallback);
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

		} else {
			// Nothing has been copied at this point, and onPostExecute still runs and releases the
			// locks.
			machine.showInsufficientStorage(sourceCallback);
			return;
		}
	}
	
}
