/*
 * Unlocks selected files on local storage in a background task: each locked file is extracted by
 * MinizipWrapper into the external cache directory, then either opened or copied into the
 * fragment's current folder. After a copy, the cache copy and the locked original are deleted.
 * Name clashes and errors block the worker through UnlockController until the user answers, while
 * copy progress goes through progressHandler and FileUtil rather than through the dialog.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Params follow the same layout as DropboxUnlockTask: positions, the string given to unzipFileTo,
 * and the open-instead-of-copy flag.
 */
class LocalUnlockTask extends AsyncTask<Object, String, Void> {
	final UnlockController controller;
	private StorageFragment fragment;
	private MinizipWrapper unzipper = new MinizipWrapper();
	ProgressDialog progressDialog;
	/**
	 * Handed to FileUtil.startProgress before each copy; the worker itself never calls
	 * progressDialog, and publishProgress here is not paired with awaitResponse.
	 */
	Handler progressHandler = new LocalUnlockProgressHandler(this);
	
	public LocalUnlockTask(UnlockController controller, StorageFragment fragment) {
		this.controller = controller;
		this.fragment = fragment;
	}
	
	@Override
	protected void onPreExecute() {
		// Clears any overwrite-all or skip-all answer left from a previous run.
		this.controller.status = 0;
		// The shared cancel flag is cleared before the worker copies, since LocalUnlockCancelListener
		// (or another task's cancel) sets it.
		FileUtil.setCancelled(false);
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {
		List<StorageClass> selectedItems = new ArrayList<StorageClass>();
		for (int position : (List<Integer>) params[0]) {
			selectedItems.add(fragment.items.get(position));
		}
		for (StorageClass item : selectedItems) {
			if (isCancelled()) break;
			publishProgress(item.id);
			
			String destPath = fragment.currentPath.endsWith("/") ? fragment.currentPath : new StringBuilder(fragment.currentPath).append(File.separator).toString();
			destPath += FileUtil.stripExtension(item.id);
			File destFile = new File(destPath);
			Logger.log("unlockFilePath", destPath);
			String fileName = FileUtil.getFileName(destPath);
			// Extraction is expected to leave the unlocked file here: the cache directory plus the
			// destination's file name.
			File localFile = new File(controller.context.getExternalCacheDir(), fileName);
			
			// The locked file is read in place from item.description; a non-zero result shows the
			// error prompt, which blocks until answered, then moves on.
			if (unzipper.unzipFileTo(item.description, controller.context.getExternalCacheDir().getAbsolutePath(), (String) params[1]) != 0) {
				controller.showUnlockError(controller.context, fragment);
				continue;
			}
			// Same clash rules as the Dropbox task: 2 overwrites and 4 skips without asking,
			// otherwise the user is prompted. Opening leaves the folder alone, so it never clashes.
			if (!(Boolean) params[2] && destFile.exists()) {
				if (controller.status == 2) {
					FileUtil.deleteRecursive(destFile);
				} else if (controller.status == 4) {
					continue;
				} else {
					controller.showFileNameMessage(fragment, fileName);
					if (controller.status == 4) continue;
					if (controller.status == 3) continue;
					FileUtil.deleteRecursive(destFile);
				}
			}
			// A cancel during the prompt or extraction stops before anything is opened or copied.
			if (isCancelled()) break;
			
			if ((Boolean) params[2]) {
				controller.unlockFile(controller.context, fragment, localFile);
				continue;
			} else {
				publishProgress(fileName, "");
				try {
					// Progress is started with the cached file's length as its total before the
					// copy begins.
					FileUtil.startProgress(progressHandler, localFile.length());
					FileUtil.copyFile(localFile, destFile);
					FileUtil.scanFile(controller.context, destFile);
					// The cache copy and the locked original are deleted only after copyFile and
					// scanFile succeed; an IOException keeps both.
					FileUtil.deleteRecursive(localFile);
					FileUtil.deleteRecursive(new File(item.description));
				} catch (IOException e) {
					e.printStackTrace();
					controller.showUnlockError(controller.context, fragment);
				}
			}
		}
		return null;
	}

    @Override
    protected void onProgressUpdate(String... values) {
    	if (progressDialog != null) progressDialog.dismiss();
    	// One value shows an unlocking dialog without a cancel button; two values show the copy
    	// dialog, whose button goes to LocalUnlockCancelListener.
    	if (values.length == 1) {
    		progressDialog = ProgressDialogs.create(controller.context, controller.context.getString(R.string.unlocking), values[0]);
    		progressDialog.show();
    	} else if (values.length == 2) {
    		progressDialog = ProgressDialogs.createProgress(controller.context, controller.context.getString(R.string.moving), values[0]);
    		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        			controller.context.getString(R.string.cancel), new LocalUnlockCancelListener(this));
    		progressDialog.show();
    		progressDialog.setProgress(0);
    	}
    	super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
    	// Unlike DropboxUnlockTask there are no locks to release, only the dialog to close and the
    	// listing to refresh.
    	progressDialog.dismiss();
    	fragment.refreshPath();
    	super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
    	progressDialog.dismiss();
    	fragment.refreshPath();
    	super.onPostExecute(result);
    }
    
}
