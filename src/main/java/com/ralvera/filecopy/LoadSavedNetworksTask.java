/*
 * Loads the drive's saved Wi-Fi configurations through WifiCommands on a background thread and
 * passes the list to the activity's onNetworksLoaded. The task dismisses activity.loadingDialog
 * whatever the outcome but never creates it, so that dialog must be set before execute.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ToastHelper;

class LoadSavedNetworksTask extends AsyncTask<Void, Void, List> {
    private boolean failed;
    final NextDriveConfigureActivity activity;

    @Override // android.os.AsyncTask
    public List doInBackground(Void... params) {
        return loadNetworks(params);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(List result) {
        showNetworks(result);
    }

    LoadSavedNetworksTask(NextDriveConfigureActivity activity) {
        this.activity = activity;
    }

    protected List loadNetworks(Void... params) {
        try {
            return new WifiCommands().getWifiConfig(this.activity.apiClient, this.activity.deviceUid, this.activity.serviceAddress);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (ApiException e) {
            // failed marks an ApiException, so its null result leads to onLoadFailed. Other
            // failures show the no_wifi toast and close the activity.
            this.failed = true;
            e.printStackTrace();
            return null;
        }
    }

    protected void showNetworks(List results) {
        this.activity.loadingDialog.dismiss();
        if (results == null) {
            if (this.failed) {
                this.activity.onLoadFailed();
            } else {
                ToastHelper.show(this.activity.context, this.activity.getString(R.string.no_wifi));
                this.activity.finish();
            }
        } else {
            this.activity.onNetworksLoaded(results);
        }
        super.onPostExecute(results);
    }
}
