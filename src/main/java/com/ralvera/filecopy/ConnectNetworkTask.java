/*
 * Saves a chosen Wi-Fi network on the device in the background while a progress dialog is shown.
 * On success it closes the activity and returns the SSID; on failure it shows an error message.
 * The steps depend on AsyncTask's pre, background, post order: onPreExecute creates the dialog
 * that handleConnectResult dismisses, and connectNetwork stores the SSID that handleConnectResult
 * puts into the result.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ProgressDialogs;

class ConnectNetworkTask extends AsyncTask<String, Void, Boolean> {
    private ProgressDialog progressDialog;
    /**
     * Set on the background thread and read on the UI thread only after the background step has
     * finished.
     */
    private String ssid;
    final NextDriveConfigureActivity activity;

    @Override // android.os.AsyncTask
    public Boolean doInBackground(String... params) {
        return connectNetwork(params);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Boolean result) {
        handleConnectResult(result);
    }

    ConnectNetworkTask(NextDriveConfigureActivity activity) {
        this.activity = activity;
    }

    @Override // android.os.AsyncTask
    protected void onPreExecute() {
        this.progressDialog = ProgressDialogs.create(this.activity.context, "", this.activity.getString(R.string.saving));
        this.progressDialog.show();
        super.onPreExecute();
    }

    /**
     * Needs at least four parameters, which are passed to setWifiConfig in the same order. The
     * first one is also kept as the SSID.
     */
    protected Boolean connectNetwork(String... params) {
        try {
            this.ssid = params[0];
            WifiCommands commands = new WifiCommands();
            // Any IO, XML parse or API failure becomes false, which leads to the error message
            // instead of closing the activity.
            return commands.setWifiConfig(this.activity.apiClient, this.activity.deviceUid, this.activity.serviceAddress, params[0], params[1], params[2], params[3]);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (ApiException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void handleConnectResult(Boolean result) {
        this.progressDialog.dismiss();
        if (result.booleanValue()) {
            // The activity's own launching intent is reused as the result, with the SSID added
            // under the ssid key.
            Intent data = this.activity.getIntent();
            data.putExtra("ssid", this.ssid);
            this.activity.setResult(Activity.RESULT_OK, data);
            this.activity.finish();
        } else {
            this.activity.showMessage("", this.activity.getString(R.string.save_config_error));
        }
        super.onPostExecute(result);
    }
}
