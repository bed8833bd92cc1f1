/*
 * For each selected item, the worker zips the file into a cache file through MinizipWrapper. It
 * settles any clash with an existing lock file through owner.state and showFileName, then copies
 * the zip next to the original, scans it, and deletes both the cached zip and the original. A
 * single-string progress update shows the locking dialog, and a two-string update switches to the
 * cancellable moving dialog, whose bar LocalLockProgressHandler updates. A failing item is
 * reported through showLockError and the loop moves on. Finishing and cancelling both refresh the
 * fragment.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Zips each selected local file into a lock file next to it and deletes the original.
class LocalLockTask extends AsyncTask<Object, String, Void> {
    final LockTaskLauncher owner;
    private StorageFragment fragment;
    private MinizipWrapper zipper = new MinizipWrapper();
    ProgressDialog progressDialog;
    /**
     * Created with the task, so it handles messages on the looper of the constructing thread.
     */
    Handler handler = new LocalLockProgressHandler(this);

    public LocalLockTask(LockTaskLauncher owner, StorageFragment fragment) {
        this.owner = owner;
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        // No Wi-Fi or wake lock here; only owner.state is reset.
        owner.state = 0;
        // Clears a cancel flag set by LocalLockCancelListener (or another task's cancel) before the
        // worker copies.
        FileUtil.setCancelled(false);
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Indices are turned into items before the loop starts, so the selection is fixed at that
        // point.
        List<StorageClass> selectedItems = new ArrayList<StorageClass>();
        // params[0] must be a List<Integer> of indices into fragment.items.
        for(int idx: (List<Integer>)params[0]) {
            selectedItems.add(fragment.items.get(idx));
        }
        for(StorageClass item: selectedItems) {
            // Cancellation is checked at the start of each item and again just before the copy, so
            // a cancel stops work at the next of those checks.
            if(this.isCancelled())
                break;

            String fileId = item.id;
            publishProgress(fileId);

            // The folder path ends with exactly one separator. For example, currentPath
            // /sdcard/Docs with item a.txt gives /sdcard/Docs/a.txt._LF, and /sdcard/Docs/ gives
            // the same.
            String folderPath = fragment.currentPath.endsWith("/")?fragment.currentPath:fragment.currentPath + File.separator;
            String lockFilePath = folderPath + fileId + "._LF";
            File fileToLock = new File(lockFilePath);
            Logger.log("lockFilePath", lockFilePath);
            String lockFileName = FileUtil.getFileName(lockFilePath);

            // The zip is built in the external cache. It is copied next to the original only after
            // any existing lock file is dealt with.
            File zipFile = new File(this.owner.context.getExternalCacheDir(), lockFileName);
            // Any nonzero result from a zip step skips the item and leaves the original untouched.
            if(zipper.createZip(zipFile.getAbsolutePath()) != 0) {
                this.owner.showLockError(this.owner.context, fragment);
                continue;
            }

            // addFileToZip gets the original's path from item.description, the item name and
            // params[1]. On failure, the open zip is closed before the item is skipped.
            if(zipper.addFileToZip(item.description, fileId, (String)params[1]) != 0) {
                zipper.closeZipFile();
                this.owner.showLockError(this.owner.context, fragment);
                continue;
            }

            if(zipper.closeZipFile() != 0) {
                this.owner.showLockError(this.owner.context, fragment);
                continue;
            }

            // State 2 replaces without asking and 4 skips. Otherwise showFileName is called, and 3
            // or 4 afterwards skips.
            if(fileToLock.exists()) {
                if(this.owner.state == 2) {
                    FileUtil.deleteRecursive(fileToLock);
                } else if(this.owner.state == 4) {
                    continue;
                } else {
                    this.owner.showFileName(fragment, lockFileName);
                    // state is read right after showFileName returns, so that call must have
                    // stored the user's choice by then. Any answer other than 3 or 4 deletes the
                    // old lock file and replaces it.
                    if(this.owner.state == 4 || this.owner.state == 3) {
                        continue;
                    }
                    FileUtil.deleteRecursive(fileToLock);
                }
            }

            if(this.isCancelled()) {
                break;
            }

            // The empty second string only selects the two-argument branch of onProgressUpdate,
            // which opens the moving dialog.
            publishProgress(lockFileName, "");

            try {
                // Gives FileUtil the handler and the zip's size before the copy begins.
                FileUtil.startProgress(handler, zipFile.length());
                // The original is deleted only after the copy and media scan finish without an
                // IOException.
                FileUtil.copyFile(zipFile, fileToLock);
                FileUtil.scanFile(owner.context, fileToLock);
                FileUtil.deleteRecursive(zipFile);
                FileUtil.deleteRecursive(new File(item.description));
            } catch(IOException e) {
                e.printStackTrace();
                this.owner.showLockError(this.owner.context, fragment);
            }
        }
        return null;
    }

	@Override
    protected void onProgressUpdate(String... progress) {
		// Only one dialog is shown at a time: each update dismisses the previous dialog before
		// building the next.
		if(progressDialog != null)
			progressDialog.dismiss();

        if(progress.length == 1) {
            progressDialog = ProgressDialogs.create(owner.context, owner.context.getString(R.string.locking), progress[0]);
            progressDialog.show();
        } else if(progress.length == 2) {
            progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.moving), progress[0]);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), new LocalLockCancelListener(this));
            progressDialog.show();
            progressDialog.setProgress(0);
        }
		super.onProgressUpdate(progress);
	}

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        fragment.refreshPath();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        // refreshPath runs both after a normal finish and after a cancel, so the listing shows new
        // lock files and removed originals.
        progressDialog.dismiss();
        fragment.refreshPath();
		super.onPostExecute(result);
	}
}
