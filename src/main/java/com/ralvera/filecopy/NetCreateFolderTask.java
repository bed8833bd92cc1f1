/*
 * Creates a folder on a remote server off the UI thread, then refreshes the listing or reports
 * failure in the owning fragment. onPreExecute shows a progress dialog. doInBackground hands the
 * folder name in params[0] to RemoteFolderCreator along with the fragment's network client, key
 * and display name. onPostExecute dismisses the dialog and acts on the Boolean result, so the
 * dialog field links the two UI-thread callbacks.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class NetCreateFolderTask extends AsyncTask {
    final FileListFragment browser;
    private ProgressDialog progressDialog;
    NetCreateFolderTask(FileListFragment fragment) {
        super();
        browser = fragment;
    }

    protected Boolean createFolderInBackground(Object[] params) {
        Boolean result;
        try {
            RemoteFolderCreator remoteCreator = new RemoteFolderCreator();
            // params[0] must be a String; a different type throws ClassCastException, which none
            // of the catch blocks below handle.
            result = Boolean.valueOf(remoteCreator.createRemoteFolder(browser.networkClient, browser.passwordKey, browser.displayName, (String)params[0]));
        } catch (XmlPullParserException e) {
            // Parse, I/O and API failures all collapse to false, so the user sees the same generic
            // error dialog whichever one occurred.
            result = Boolean.valueOf(false);
            e.printStackTrace();
        } catch (IOException eio) {
            result = Boolean.valueOf(false);
            eio.printStackTrace();
        } catch (ApiException eapi) {
            result = Boolean.valueOf(false);
            eapi.printStackTrace();
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return createFolderInBackground(params);
    }

    protected void onFolderCreated(Boolean created) {
        // AsyncTask runs onPreExecute before the background work, so progressDialog is already set
        // by the time this runs.
        progressDialog.dismiss();
        if(created.booleanValue())
            browser.refreshPath();
        else
            browser.showSimpleDialog(browser.getStringSafe(R.string.error_new_folder), browser.getStringSafe(R.string.failed_to_create_folder));
        super.onPostExecute(created);
    }

    @Override
    protected void onPostExecute(Object result) {
        onFolderCreated((Boolean)result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialogs.create(browser.appContext, "", browser.getStringSafe(R.string.processing));
        progressDialog.show();
        super.onPreExecute();
    }
}
