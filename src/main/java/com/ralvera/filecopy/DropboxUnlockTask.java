/*
 * Runs on a background thread to unlock selected Dropbox files: each one is downloaded into the
 * external cache directory and extracted by MinizipWrapper. The result is then either opened
 * locally or uploaded into the fragment's current folder, after which the cache copies and the
 * remote original are deleted. The download and unlocking dialogs are built on the UI thread while
 * the worker waits in UnlockController.awaitResponse for the signalResponse that follows. Name
 * clashes and errors block the worker until the user's answer arrives through controller.status.
 * Wi-Fi and wake locks are held from onPreExecute until onPostExecute or onCancelled.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Params are, in order, a List<Integer> of positions in fragment.items, a String passed as the
 * third argument to unzipFileTo, and a Boolean that chooses opening over uploading, matching the
 * order UnlockController.startTask passes them.
 */
class DropboxUnlockTask extends AsyncTask<Object, String, Void> {
	final UnlockController controller;
	private StorageFragment fragment;
	private MinizipWrapper unzipper = new MinizipWrapper();
	ProgressDialog progressDialog;
	/**
	 * Kept package-visible, like progressDialog and the counters below, so helpers handed this
	 * task, such as the cancel and upload listeners, can reach the running request.
	 */
	com.dropbox.client2.DropboxAPI.UploadRequest transfer;
	/**
	 * Serves as the 100% mark: the download size while downloading, then the unlocked file's
	 * length while uploading.
	 */
	long totalBytes = 0L;
	private long bytesRead = 0L;
	private int lastPercent = 0;
	/**
	 * These two are reset before each upload and are not otherwise used in this class; they stay
	 * package-visible for helpers given this task.
	 */
	long baseOffset = 0L;
	int reportedPercent = 0;
	
	public DropboxUnlockTask(UnlockController controller, StorageFragment fragment) {
		this.controller = controller;
		this.fragment = fragment;
	}
	
	@Override
	protected void onPreExecute() {
		// Status 0 means no overwrite-all or skip-all choice is in force, so the first clash of
		// this run prompts the user.
		this.controller.status = 0;
		// Both locks are not reference counted, so the single release in onPostExecute or
		// onCancelled undoes these acquires even across runs.
		this.controller.wifiLock.acquire();
		this.controller.wakeLock.acquire();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {
		// Positions are resolved to items before the loop, so later changes to fragment.items do not
		// change which files are handled.
		List<StorageClass> selectedItems = new ArrayList<StorageClass>();
		for (int position : (List<Integer>) params[0]) {
			selectedItems.add(fragment.items.get(position));
		}
		for (StorageClass srcItem : selectedItems) {
			if (isCancelled()) break;
			// The UI thread builds the download dialog and then signals; waiting here makes sure
			// progressDialog points to the new dialog before the loop below calls setProgress on
			// it.
			publishProgress(srcItem.id);
			controller.awaitResponse();
			
			// A separator is added only when missing: "/docs" becomes "/docs/", while "/docs/"
			// stays as it is; then the item's id without its extension is appended.
			String destPath = fragment.currentPath.endsWith("/") ? fragment.currentPath : new StringBuilder(fragment.currentPath).append(File.separator).toString();
			destPath += FileUtil.stripExtension(srcItem.id);
			Logger.log("unlockFilePath", destPath);
			String fileName = FileUtil.getFileName(destPath);
			// The download is cached under the full id, while the extracted result is looked for
			// under fileName.
			File localFile = new File(controller.context.getExternalCacheDir(), srcItem.id);
			
			OutputStream out = null;
			com.dropbox.client2.DropboxAPI.DropboxInputStream in = null;
			// The counters restart for each file; totalBytes is taken from srcItem.displayName.
			totalBytes = srcItem.displayName;
			bytesRead = 0L;
			lastPercent = 0;
			// Download the locked file into the cache directory
			try {
				out = new FileOutputStream(localFile);
				in = DropboxUtil.api.getFileStream(srcItem.description, null);
				byte[] buffer = new byte[FileUtil.getBlockSize()];
				int bytes = 0;
				while ((bytes = in.read(buffer)) > 0) {
					if (isCancelled()) break;
					out.write(buffer, 0, bytes);
					bytesRead += bytes;
					// Percent is rounded down and the dialog is touched only when it grows: 512 of
					// 2048 bytes gives 25, and later reads that still give 25 send nothing.
					int percent = (int)(100.0*((double)bytesRead/totalBytes));
					if (percent > lastPercent) {
						lastPercent = percent;
						progressDialog.setProgress(lastPercent);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				controller.showUnlockError(controller.context, fragment);
				continue;
			} catch (com.dropbox.client2.exception.DropboxException e) {
				e.printStackTrace();
				controller.showUnlockError(controller.context, fragment);
				continue;
			} catch (IOException e) {
				e.printStackTrace();
				controller.showUnlockError(controller.context, fragment);
				continue;
			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// A cancel during the download leaves the loop here, before the partial file is
			// extracted.
			if (isCancelled()) break;
			// The two-value form builds the unlocking dialog; the wait again orders that dialog
			// change before extraction starts.
			publishProgress(srcItem.id, "");
			controller.awaitResponse();
			File unlockedFile = new File(controller.context.getExternalCacheDir(), fileName);
			
			if (unzipper.unzipFileTo(localFile.getAbsolutePath(), controller.context.getExternalCacheDir().getAbsolutePath(), (String) params[1]) != 0) {
				controller.showUnlockError(controller.context, fragment);
				continue;
			}
			
			// Clashes are checked against the listing in fragment.items, not the remote folder. Opening
			// leaves the folder alone, so it never clashes.
			if (!(Boolean) params[2] && containsFile(destPath)) {
				// Status 2 (overwrite all) removes the remote file without asking and 4 (skip all)
				// skips; otherwise the prompt blocks, its answer lands in status, 3 or 4 skip, and
				// 1 or 2 delete the old file.
				if (controller.status == 2) {
					try {
						DropboxUtil.api.delete(destPath);
					} catch (com.dropbox.client2.exception.DropboxException e) {
						e.printStackTrace();
					}
				} else if (controller.status == 4) {
					continue;
				} else {
					controller.showFileNameMessage(fragment, fileName);
					if (controller.status == 4) continue;
					if (controller.status == 3) continue;
					try {
						DropboxUtil.api.delete(destPath);
					} catch (com.dropbox.client2.exception.DropboxException e) {
						e.printStackTrace();
					}
				}
			}
			if (isCancelled()) break;
			
			// When opening, the extracted cache file goes to unlockFile and nothing is uploaded or
			// deleted.
			if ((Boolean) params[2]) {
				controller.unlockFile(controller.context, fragment, unlockedFile);
				continue;
			} else {
				// The three-value form builds the upload dialog with its cancel button; unlike the
				// earlier forms it is not followed by a wait.
				publishProgress(fileName, "", "");
				totalBytes = unlockedFile.length();
				baseOffset = 0L;
				reportedPercent = 0;
				FileInputStream inputStream = null;
				// Upload the unlocked file, then remove the temporary and original files
				try {
					inputStream = new FileInputStream(unlockedFile);
					transfer = DropboxUtil.api.putFileRequest(destPath, inputStream, unlockedFile.length(), null, new DropboxUnlockUploadListener(this));
					transfer.upload();
					// Cleanup, including deleting the remote locked original at
					// srcItem.description, runs only after upload() returns without an exception,
					// so a failed upload keeps the source.
					FileUtil.deleteRecursive(unlockedFile);
					FileUtil.deleteRecursive(localFile);
					DropboxUtil.api.delete(srcItem.description);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					controller.showUnlockError(controller.context, fragment);
				} catch (com.dropbox.client2.exception.DropboxException e) {
					e.printStackTrace();
					controller.showUnlockError(controller.context, fragment);
				} finally {
					try {
						if (inputStream != null) inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

    @Override
    protected void onProgressUpdate(String... values) {
    	// values.length picks the stage: 1 for downloading, 2 for unlocking, 3 for uploading; any
    	// previous dialog is dismissed first.
    	if (progressDialog != null) progressDialog.dismiss();
    	if (values.length == 1) {
    		progressDialog = ProgressDialogs.createProgress(controller.context, controller.context.getString(R.string.loading), values[0]);
        	progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        			controller.context.getString(R.string.cancel), new DropboxUnlockDownloadCancelListener(this));
        	progressDialog.show();
        	progressDialog.setProgress(0);
        	// Signalling only after show() releases the worker waiting in awaitResponse once the
        	// dialog exists.
        	controller.signalResponse();
    	} else if (values.length == 2) {
    		progressDialog = ProgressDialogs.create(controller.context, controller.context.getString(R.string.unlocking), values[0]);
    		progressDialog.show();
    		controller.signalResponse();
    	} else if (values.length == 3) {
    		progressDialog = ProgressDialogs.createProgress(controller.context, controller.context.getString(R.string.moving), values[0]);
    		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        			controller.context.getString(R.string.cancel), new DropboxUnlockUploadCancelListener(this));
    		progressDialog.show();
    		progressDialog.setProgress(0);
    	}
    	super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
    	controller.wifiLock.release();
		controller.wakeLock.release();
    	progressDialog.dismiss();
    	// Refreshing the listing makes uploaded files and deleted originals visible.
    	fragment.refreshPath();
    	super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
    	controller.wifiLock.release();
		controller.wakeLock.release();
    	progressDialog.dismiss();
    	fragment.refreshPath();
    	super.onPostExecute(result);
    }
    
	/**
	 * Matches on description, which in this task holds the remote path used for getFileStream and
	 * delete, so a clash means an item whose path equals destPath exactly.
	 */
	private boolean containsFile(String fileName) {
		for (StorageClass item : fragment.items) {
			if (item.description.equals(fileName)) return true;
		}
		return false;
	}

}
