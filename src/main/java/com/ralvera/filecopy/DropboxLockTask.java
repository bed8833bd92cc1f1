/*
 * Processes a list of selected entries one at a time on a worker thread, with the wifi and wake
 * locks of the LockTaskLauncher held for the whole run. For the download and zip stages the worker
 * and the UI thread take turns: doInBackground publishes a stage and blocks in owner.await until
 * onProgressUpdate has swapped in the matching dialog and called owner.signal. owner.state carries
 * the user's answer when a lock file of the same name already exists, and fragment supplies the
 * selected items, the current folder and the listing that is reloaded at the end.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Downloads each selected item, zips it into a lock file, uploads that file and deletes the original.
class DropboxLockTask extends AsyncTask<Object, String, Void> {
    /**
     * Provides the context, the two locks, the await and signal pair, and the state value that
     * showFileName sets.
     */
    final LockTaskLauncher owner;
    /**
     * Source of items and currentPath during the run; its listing is reloaded when the task ends
     * or is cancelled.
     */
    private StorageFragment fragment;
    /**
     * One MinizipWrapper serves every item, so each item's create, add and close calls must run in
     * that order.
     */
    private MinizipWrapper zipper = new MinizipWrapper();
    /**
     * Replaced at each stage by onProgressUpdate; the download loop sets its progress directly.
     */
    ProgressDialog progressDialog;
    /**
     * Shared with DropboxLockUploadListener. It holds the item size while downloading and the zip
     * length while uploading.
     */
    long fileSize = 0;
    /**
     * Bytes written for the current item, reset before each download.
     */
    private long bytesCopied = 0;
    /**
     * Last whole percent shown for the current download; it only rises and is reset per item.
     */
    private int percent = 0;

    /**
     * Both are reset to 0 just before each upload starts.
     */
    long baseOffset = 0;
    int lastPercent = 0;
    /**
     * Kept on the task, which is also handed to the upload listener and the upload cancel
     * listener.
     */
    com.dropbox.client2.DropboxAPI.UploadRequest uploadOperation;

    public DropboxLockTask(LockTaskLauncher owner, StorageFragment fragment) {
        this.owner = owner;
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        // Reset to 0 before any item. The locks taken here are released in onCancelled or
        // onPostExecute.
        owner.state = 0;
        // Held until onCancelled or onPostExecute, so the device and its wifi stay awake through
        // long transfers.
        owner.wifiLock.acquire();
        owner.wakeLock.acquire();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Indices from params[0], a List<Integer>, are resolved against fragment.items before any work,
        // so a bad index throws before the first item.
        List<StorageClass> selectedItems = new ArrayList<StorageClass>();
        for(int idx: (List<Integer>)params[0]) {
            selectedItems.add(fragment.items.get(idx));
        }
        for(StorageClass item: selectedItems) {
            // Checked at the start of each item, in addition to the checks inside the item's
            // steps.
            if(this.isCancelled())
                break;

            String fileId = item.id;
            // The number of strings passed to publishProgress picks the dialog: one for download,
            // two for the locking spinner, three for upload.
            publishProgress(fileId);
            // Blocks until onProgressUpdate has built the download dialog, so the loop below sets
            // progress on that new dialog and not the previous one.
            owner.await();

            // Example: currentPath "/docs" and name "a.txt" give "/docs/a.txt._LF". A trailing
            // slash is not doubled.
            String folderPath = fragment.currentPath.endsWith("/")?fragment.currentPath:fragment.currentPath + File.separator;
            String lockFilePath = folderPath + fileId + "._LF";
            Logger.log("lockFilePath", lockFilePath);
            // The bare name, used for the local zip file and shown in the dialogs.
            String lockFileName = FileUtil.getFileName(lockFilePath);
            // Local copy named by the item's id in the external cache; it is deleted only after a
            // successful upload.
            File dropboxTemp = new File(owner.context.getExternalCacheDir(), fileId);
            // displayName is the size the percent is measured against.
            fileSize = item.displayName;
            bytesCopied = 0;
            percent = 0;
            FileOutputStream fos = null;
            com.dropbox.client2.DropboxAPI.DropboxInputStream dbxis = null;
            try {
                fos = new FileOutputStream(dropboxTemp);
                dbxis = DropboxUtil.api.getFileStream(item.description, null);
                byte[] buff = new byte[FileUtil.getBlockSize()];
                int numRead = 0;
                int newPercent = 0;
                // Reading stops at 0 or -1. Example: 512 of 2048 bytes gives 25. The dialog is
                // updated only when the whole percent rises.
                while((numRead = dbxis.read(buff)) > 0) {
                    if(this.isCancelled()) {
                        break;
                    }
                    fos.write(buff, 0, numRead);
                    bytesCopied += numRead;
                    newPercent = (int) (100.0 * ((double) bytesCopied / fileSize));
                    if(newPercent > percent) {
                        percent = newPercent;
                        progressDialog.setProgress(percent);
                    }
                }
            } catch(FileNotFoundException e) {
                e.printStackTrace();
                owner.showLockError(owner.context, fragment);
                // After a download error the item is skipped; the finally block still closes both
                // streams first.
                continue;
            } catch (com.dropbox.client2.exception.DropboxException e) {
                e.printStackTrace();
                owner.showLockError(owner.context, fragment);
                continue;
            } catch(IOException e) {
                e.printStackTrace();
                owner.showLockError(owner.context, fragment);
                continue;
            } finally {
                try {
                    if(dbxis != null)
                        dbxis.close();
                    if(fos != null)
                        fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A cancel inside the read loop only breaks that loop. This check stops the whole run.
            if(this.isCancelled()) {
                break;
            }

            publishProgress(fileId, "");

            // Waits for owner.signal(), which onProgressUpdate calls after showing the spinner, so
            // zipping starts only once that dialog is up.
            owner.await();

            // The zip is built in the external cache under the lock file's name, beside the
            // downloaded copy.
            File zipFile = new File(owner.context.getExternalCacheDir(), lockFileName);
            // Each zip step returns 0 on success. On any other value the item is skipped and its
            // remote original kept.
            if(zipper.createZip(zipFile.getAbsolutePath()) != 0) {
                owner.showLockError(owner.context, fragment);
                continue;
            }

            // The downloaded copy is added with the item's id and params[1] as arguments.
            if(zipper.addFileToZip(dropboxTemp.getAbsolutePath(), fileId, (String)params[1]) != 0) {
                // Closed before skipping so the shared wrapper is not left with an open zip for
                // the next item.
                zipper.closeZipFile();
                owner.showLockError(owner.context, fragment);
                continue;
            }

            if(zipper.closeZipFile() != 0) {
                owner.showLockError(owner.context, fragment);
                continue;
            }

            // Only lock files present in the loaded listing fragment.items are detected. State 2 goes
            // ahead without asking and 4 skips. Otherwise showFileName is called, and 3 or 4
            // afterwards skips.
            if(containsFilePath(lockFilePath)) {
                if(owner.state == 2) {
                    try {
                        // A DropboxException on delete is only printed, and the upload still goes
                        // ahead.
                        DropboxUtil.api.delete(lockFilePath);
                    } catch (com.dropbox.client2.exception.DropboxException e) {
                        e.printStackTrace();
                    }
                } else if(owner.state == 4) {
                    continue;
                } else {
                    // owner.state is read as soon as showFileName returns, so the user's choice
                    // must be stored by then.
                    owner.showFileName(fragment, lockFileName);
                    if(owner.state == 4 || owner.state == 3) {
                        continue;
                    }

                    try {
                        DropboxUtil.api.delete(lockFilePath);
                    } catch (com.dropbox.client2.exception.DropboxException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A cancel made while the overwrite question was open stops the run here, before any
            // upload.
            if(this.isCancelled()) {
                break;
            }

            // Three strings bring up the upload dialog; no await follows, unlike the first two
            // stages.
            publishProgress(lockFileName, "", "");
            // fileSize now holds the zip length for the upload's progress.
            fileSize = zipFile.length();
            baseOffset = 0;
            lastPercent = 0;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(zipFile);
                // The zip is uploaded to lockFilePath with its exact length, reporting through
                // DropboxLockUploadListener.
                uploadOperation = DropboxUtil.api.putFileRequest(lockFilePath, fis, zipFile.length(), null, new DropboxLockUploadListener(this));
                uploadOperation.upload();
                // Both local files are removed only when upload returns without an exception.
                FileUtil.deleteRecursive(zipFile);
                FileUtil.deleteRecursive(dropboxTemp);

                // The remote original is touched only after the upload call returned without
                // throwing.
                DropboxUtil.api.delete(item.description);
            } catch(FileNotFoundException e) {
                e.printStackTrace();
                // An upload error leaves the remote original and both local files in place.
                owner.showLockError(owner.context, fragment);
            } catch (com.dropbox.client2.exception.DropboxException e) {
                e.printStackTrace();
                owner.showLockError(owner.context, fragment);
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Nothing is returned; failures were already reported per item through showLockError.
        return null;
    }

	@Override
    protected void onProgressUpdate(String... progress) {
		// Any earlier stage's dialog is closed first, so only one dialog shows at a time.
		if(progressDialog != null)
			progressDialog.dismiss();

        if(progress.length == 1) {
            progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.loading), progress[0]);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), new DropboxLockDownloadCancelListener(this));
            progressDialog.show();
            progressDialog.setProgress(0);
            // Releases the worker waiting in owner.await for this stage.
            owner.signal();
        } else if(progress.length == 2){
            progressDialog = ProgressDialogs.create(owner.context, owner.context.getString(R.string.locking), progress[0]);
            progressDialog.show();
            owner.signal();
        } else if(progress.length == 3) {
            // The upload dialog has its own cancel listener, built with this task.
            progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.moving), progress[0]);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), new DropboxLockUploadCancelListener(this));
            progressDialog.show();
            progressDialog.setProgress(0);
        }
		super.onProgressUpdate(progress);
	}

    @Override
    protected void onCancelled() {
        // Cancelled and normal endings both release the locks taken in onPreExecute and reload the
        // listing, so new lock files and removed originals show.
        owner.wifiLock.release();
        owner.wakeLock.release();
        progressDialog.dismiss();
        fragment.refreshPath();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        owner.wifiLock.release();
        owner.wakeLock.release();
        progressDialog.dismiss();
        fragment.refreshPath();
		super.onPostExecute(result);
	}

    private boolean containsFilePath(String path) {
        for (StorageClass item : fragment.items) {
            // Compares exact full paths: a match needs description equal to the whole
            // lockFilePath, case included.
            if ((item.description).equals(path)) {
                return true;
            }
        }
        return false;
    }

}
