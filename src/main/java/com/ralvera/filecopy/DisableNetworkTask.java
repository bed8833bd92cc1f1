/*
 * Runs WifiCommands.disableNetwork off the UI thread while a saving dialog is shown, then either
 * reports an error or clears the network list and asks the activity to reload it.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ProgressDialogs;

class DisableNetworkTask extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog progressDialog;
    final NextDriveConfigureActivity activity;

    @Override // android.os.AsyncTask
    public Boolean doInBackground(Void... params) {
        return disableNetwork(params);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Boolean result) {
        handleSaveResult(result);
    }

    DisableNetworkTask(NextDriveConfigureActivity activity) {
        this.activity = activity;
    }

    @Override // android.os.AsyncTask
    protected void onPreExecute() {
        // Uses the activity's context and saving text; the dialog is shown before the background
        // work starts.
        this.progressDialog = ProgressDialogs.create(this.activity.context, "", this.activity.getString(R.string.saving));
        this.progressDialog.show();
        super.onPreExecute();
    }

    /**
     * I/O and parse failures give null, an ApiException gives false, and otherwise the command's
     * own Boolean is returned.
     */
    protected Boolean disableNetwork(Void... params) {
        try {
            return new WifiCommands().disableNetwork(this.activity.apiClient, this.activity.deviceUid, this.activity.serviceAddress);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (ApiException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The dialog is dismissed first on every path. Only a null result shows the error; any other
     * result clears networkCategory before refreshNetworks fills it again.
     */
    protected void handleSaveResult(Boolean result) {
        this.progressDialog.dismiss();
        if (result == null) {
            this.activity.showMessage("", this.activity.getString(R.string.save_config_error));
        } else {
            this.activity.networkCategory.removeAll();
            this.activity.refreshNetworks();
        }
        super.onPostExecute(result);
    }
}
