package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

// Downloads each selected remote item, zips it into a lock file, uploads that file and deletes the original.
class NetLockTask extends AsyncTask<Object, String, Void> {
    final LockTaskLauncher owner;
    private StorageFragment fragment;
    private MinizipWrapper zipper = new MinizipWrapper();
    ProgressDialog progressDialog;
    /**
     * Handler given to owner.listener.setProgressHandler for both download and upload progress.
     */
    Handler handler = new NetLockProgressHandler(this);

    public NetLockTask(LockTaskLauncher owner, StorageFragment fragment) {
        this.owner = owner;
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        // Locks taken here are released in onCancelled or onPostExecute.
        owner.state = 0;
        owner.wifiLock.acquire();
        owner.wakeLock.acquire();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        List<StorageClass> selectedItems = new ArrayList<StorageClass>();
        // Indices in params[0] are resolved against fragment.items before any work, so a bad index
        // throws before the first item.
        for(int idx: (List<Integer>)params[0]) {
            selectedItems.add(fragment.items.get(idx));
        }
        for(StorageClass item: selectedItems) {
            if(this.isCancelled())
                break;

            String fileId = item.id;
            // The count of strings in publishProgress picks the dialog: one for download, two for
            // the locking spinner, three for upload.
            publishProgress(fileId);

            // Example: "/docs" and "a.txt" give "/docs/a.txt._LF". A trailing slash is not
            // doubled.
            String folderPath = fragment.currentPath.endsWith("/")?fragment.currentPath:fragment.currentPath + File.separator;
            String lockFilePath = folderPath + fileId + "._LF";
            Logger.log("lockFilePath", lockFilePath);
            String lockFileName = FileUtil.getFileName(lockFilePath);
            File downloadedFile = new File(this.owner.context.getExternalCacheDir(), fileId);
            // Download progress is measured against item.displayName.
            this.owner.apiClient.setProgressHandler(handler, item.displayName);
            try {
                // On IOException the item is skipped and later items still run.
                new FileDownloader().downloadFile(this.owner.apiClient, fragment.passwordKey, fragment.displayName, item.path, downloadedFile);
            } catch(IOException e) {
                e.printStackTrace();
                this.owner.showLockError(this.owner.context, fragment);
                continue;
            }

            // Checked after the download so a cancel during it ends the run before zipping.
            if(this.isCancelled()) {
                break;
            }

            publishProgress(fileId, "");

            // Blocks until onProgressUpdate calls owner.signal() after showing the spinner.
            this.owner.await();

            File zipFile = new File(this.owner.context.getExternalCacheDir(), lockFileName);
            // Any nonzero zip result skips the item, and the remote original is kept.
            if(zipper.createZip(zipFile.getAbsolutePath()) != 0) {
                this.owner.showLockError(this.owner.context, fragment);
                continue;
            }

            if(zipper.addFileToZip(downloadedFile.getAbsolutePath(), fileId, (String)params[1]) != 0) {
                zipper.closeZipFile();
                this.owner.showLockError(this.owner.context, fragment);
                continue;
            }

            if(zipper.closeZipFile() != 0) {
                this.owner.showLockError(this.owner.context, fragment);
                continue;
            }

            // Only lock files listed in fragment.items are detected. State 2 replaces without asking
            // and 4 skips. Otherwise showFileName runs, and 3 or 4 afterwards skips. A failed
            // delete is only logged.
            if(containsFilePath(lockFilePath)) {
                if(this.owner.state == 2) {
                    try {
                        new RemoteDeleter().deleteRemote(this.owner.apiClient, fragment.passwordKey, fragment.displayName, lockFilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                } else if(this.owner.state == 4) {
                    continue;
                } else {
                    this.owner.showFileName(fragment, lockFileName);
                    if(this.owner.state == 4 || this.owner.state == 3) {
                        continue;
                    }
                    try {
                        new RemoteDeleter().deleteRemote(this.owner.apiClient, fragment.passwordKey, fragment.displayName, lockFilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                }
            }

            if(this.isCancelled()) {
                break;
            }

            publishProgress(lockFileName, "", "");

            try {
                this.owner.apiClient.setProgressHandler(handler, zipFile.length());
                // The remote original is deleted only when uploadFile returns true.
                if( new FileUploader().uploadFile(this.owner.apiClient, fragment.passwordKey, fragment.displayName, zipFile, lockFilePath) ) {
                    FileUtil.deleteRecursive(zipFile);
                    FileUtil.deleteRecursive(downloadedFile);
                    new RemoteDeleter().deleteRemote(this.owner.apiClient, fragment.passwordKey, fragment.displayName, item.description);
                } else {
                    this.owner.showLockError(this.owner.context, fragment);
                }
            } catch(IOException e) {
                // An IOException after a cancel removes the remote file at lockFilePath. Otherwise
                // the error is shown.
                if(this.isCancelled()) {
                    try {
                        new RemoteDeleter().deleteRemote(this.owner.apiClient, fragment.passwordKey, fragment.displayName, lockFilePath);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (XmlPullParserException e1) {
                        e1.printStackTrace();
                    } catch (ApiException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    this.owner.showLockError(this.owner.context, fragment);
                }
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                this.owner.showLockError(this.owner.context, fragment);
            } catch (ApiException e) {
                e.printStackTrace();
                this.owner.showLockError(this.owner.context, fragment);
            }
        }
        return null;
    }

	@Override
    protected void onProgressUpdate(String... progress) {
		if(progressDialog != null)
			progressDialog.dismiss();

        if(progress.length == 1) {
            // Clears the listener's download cancel flag before a new download dialog appears. The
            // upload branch does the same for uploads.
            this.owner.apiClient.setCancelled(false);
            progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.loading), progress[0]);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), new NetLockDownloadCancelListener(this));
            progressDialog.show();
            progressDialog.setProgress(0);
        } else if(progress.length == 2){
            progressDialog = ProgressDialogs.create(owner.context, owner.context.getString(R.string.locking), progress[0]);
            progressDialog.show();
            owner.signal();
        } else if(progress.length == 3) {
            this.owner.apiClient.setCancelled(false);
            progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.moving), progress[0]);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), new NetLockUploadCancelListener(this));
            progressDialog.show();
            progressDialog.setProgress(0);
        }
		super.onProgressUpdate(progress);
	}

    @Override
    protected void onCancelled() {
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
            if ((item.description).equals(path)) {
                return true;
            }
        }
        return false;
    }
}
