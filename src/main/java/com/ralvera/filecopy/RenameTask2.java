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
class RenameTask2 extends AsyncTask {
    final FileListFragment browser;
    private ProgressDialog progressDialog;
    RenameTask2(FileListFragment fragment)  {
        super();
        browser = fragment;
    }

    protected Boolean renameInBackground(Object[] params) {
        FileOperations fileOperations;
        Boolean rename;
        try {
            fileOperations = new FileOperations();
            rename = Boolean.valueOf(fileOperations.renameFile(browser.networkClient, browser.passwordKey, browser.displayName, (String)params[0], (String)params[1]));
        } catch (XmlPullParserException e) {
            rename = Boolean.valueOf(false);
            e.printStackTrace();
        } catch (IOException eio) {
            rename = Boolean.valueOf(false);
            eio.printStackTrace();
        } catch (ApiException eapi) {
            rename = Boolean.valueOf(false);
            eapi.printStackTrace();
        }
        return rename;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return renameInBackground(params);
    }

    protected void onRenamed(Boolean bool) {
        progressDialog.dismiss();
        if(bool.booleanValue())
            browser.refreshPath();
        else
            browser.showSimpleDialog(browser.getStringSafe(R.string.error_rename), browser.getStringSafe(R.string.failed_to_rename));
        super.onPostExecute(bool);
    }

    @Override
    protected void onPostExecute(Object obj) {
        onRenamed((Boolean)obj);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialogs.create(browser.appContext, "", browser.getStringSafe(R.string.processing));
        progressDialog.show();
        super.onPreExecute();
    }
}
