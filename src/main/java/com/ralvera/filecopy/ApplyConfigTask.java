/*
 * Runs one WifiCommands.applyConfig call off the UI thread with the activity's apiClient,
 * deviceUid and serviceAddress, and returns whether it succeeded. There is no onPostExecute here,
 * so nothing in this class acts on the result.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;

class ApplyConfigTask extends AsyncTask<Void, Void, Boolean> {
    final NextDriveConfigureActivity activity;

    @Override // android.os.AsyncTask
    public Boolean doInBackground(Void... params) {
        return applyConfig(params);
    }

    ApplyConfigTask(NextDriveConfigureActivity activity) {
        this.activity = activity;
    }

    /**
     * IO, XML parse and API failures are printed and turned into false, so callers only ever see
     * true or false and never an exception.
     */
    protected Boolean applyConfig(Void... params) {
        try {
            return new WifiCommands().applyConfig(this.activity.apiClient, this.activity.deviceUid, this.activity.serviceAddress);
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
}
