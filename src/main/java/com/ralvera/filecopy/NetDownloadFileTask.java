/*
 * Downloads a chosen storage entry into the external cache directory in the background, then opens
 * it. onPreExecute resets the client's cancel flag and shows a cancellable dialog. The background
 * step wires the progress handler into the client, publishes the entry id as the dialog message
 * and hands a cache file to FileDownloader. onPostExecute dismisses the dialog and opens a
 * non-null result.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ProgressDialogs;
import com.ralvera.als.helpers.ToastHelper;

/**
 * 在后台异步下载文件
 * 显示下载进度
 * 取消下载
 */
class NetDownloadFileTask extends AsyncTask<Object, String, File> {
    /**
     * This is built together with the task, and the no-argument Handler binds to that thread's
     * looper. It is later passed to the network client.
     */
    Handler handler = new NetDownloadFileProgressHandler(this);
    ProgressDialog progressDialog;
    final FileListFragment fragment;

    NetDownloadFileTask(FileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        this.fragment.networkClient.setCancelled(false);
        this.progressDialog = ProgressDialogs.createProgress(this.fragment.appContext, this.fragment.getStringSafe(R.string.loading), "");
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.fragment.getStringSafe(R.string.cancel), new NetDownloadFileCancelListener(this));
        this.progressDialog.show();
        this.progressDialog.setProgress(0);
        super.onPreExecute();
    }

    protected File downloadInBackground(Object... params) {
        String name;
        File download;
        name = "";
        try {
            // params[0] must be a StorageClass. Its displayName goes to the client, its id names
            // the cache file, and its path is the download source.
            this.fragment.networkClient.setProgressHandler(this.handler, ((StorageClass) params[0]).displayName);
            name =  ((StorageClass) params[0]).id;
            // If this is null, new File(null, name) resolves from the bare name, and isWithin
            // compares against the working directory.
            File cacheDir = this.fragment.appContext.getExternalCacheDir();
            File cacheFile = new File(cacheDir, name);
            // An id such as "../x" resolves outside the cache directory and throws here, which
            // leads to the error dialog.
            if (!isWithin(cacheDir, cacheFile)) {
                throw new IOException("Invalid file name: " + name);
            }
            publishProgress(name);
            download = new FileDownloader().downloadFile(this.fragment.networkClient, this.fragment.passwordKey, this.fragment.displayName, ((StorageClass) params[0]).path, cacheFile);
        } catch (IOException e) {
            e.printStackTrace();
            // name is still empty if the failure happens before the id is read.
            this.fragment.showSimpleDialog(this.fragment.getStringSafe(R.string.error_file_read), name + " " + this.fragment.getStringSafe(R.string.failed_to_read_file));
            return null;
        }
        return download;
    }

    private static boolean isWithin(File dir, File file) throws IOException {
        // The trailing separator stops a sibling like "cache2" from matching "cache". It also
        // makes the directory itself count as outside.
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override // android.os.AsyncTask
    public File doInBackground(Object... params) {
        return downloadInBackground(params);
    }

    protected void updateProgressMessage(String... values) {
        this.progressDialog.setMessage(values[0]);
        super.onProgressUpdate(values);
    }

    @Override // android.os.AsyncTask
    protected void onProgressUpdate(String... values) {
        updateProgressMessage(values);
    }

    protected void handleDownloaded(File result) {
        this.progressDialog.dismiss();
        // A null result skips the open. The toast appears only when FileUtil.openFile returns
        // false.
        if (result != null && !FileUtil.openFile(this.fragment.appContext, result)) {
            ToastHelper.show(this.fragment.appContext, this.fragment.getStringSafe(R.string.unsupported_format));
        }
        super.onPostExecute(result);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(File result) {
        handleDownloaded(result);
    }
}
