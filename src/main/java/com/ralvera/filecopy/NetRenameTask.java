/*
 * Renames a file on the remote device off the UI thread while a processing dialog is shown.
 * onPreExecute creates and shows the dialog. doInBackground passes the two string params to
 * FileOperations.renameFile, together with the fragment's network client, password key and display
 * name. onPostExecute then closes the dialog and either refreshes the fragment's listing or shows
 * a rename error.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Background task to rename the file on Device.
 */
class NetRenameTask extends AsyncTask {
    final FileListFragment browser;
    private ProgressDialog progressDialog;
    NetRenameTask(FileListFragment fragment)  {
        super();
        browser = fragment;
    }

    /**
     * Parse, I/O and API failures are all logged and turned into false. Boolean.valueOf never
     * returns null, so the unboxing in onRenamed is safe from a null result.
     */
    protected Boolean renameInBackground(Object[] params) {
        Boolean renamed;
        try {
            renamed = Boolean.valueOf(new FileOperations().renameFile(browser.networkClient, browser.passwordKey, browser.displayName, (String)params[0], (String)params[1]));
        } catch (XmlPullParserException e) {
            renamed = Boolean.valueOf(false);
            e.printStackTrace();
        } catch (IOException e) {
            renamed = Boolean.valueOf(false);
            e.printStackTrace();
        } catch (ApiException e) {
            renamed = Boolean.valueOf(false);
            e.printStackTrace();
        }
        return renamed;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The task must be executed with at least two Strings. Fewer params, or params of another
        // type, throw on the worker thread at the cast or index.
        return renameInBackground(params);
    }

    protected void onRenamed(Boolean renamed) {
        // AsyncTask runs onPreExecute before this method, so progressDialog is already set here.
        progressDialog.dismiss();
        if(renamed.booleanValue())
            browser.refreshPath();
        else
            browser.showSimpleDialog(browser.getStringSafe(R.string.error_rename), browser.getStringSafe(R.string.failed_to_rename));
        super.onPostExecute(renamed);
    }

    @Override
    protected void onPostExecute(Object result) {
        onRenamed((Boolean)result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialogs.create(browser.appContext, "", browser.getStringSafe(R.string.processing));
        progressDialog.show();
        super.onPreExecute();
    }
}
