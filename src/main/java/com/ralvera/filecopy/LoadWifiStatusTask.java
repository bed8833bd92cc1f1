/*
 * Asks the drive for its current Wi-Fi status in the background and reflects it on the activity's
 * preference screen. Every failure becomes null without a message. onStatusLoaded runs whatever
 * the outcome, so the activity always gets its callback.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;
import android.preference.Preference;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.xml.WifiStatus;

class LoadWifiStatusTask extends AsyncTask<Void, Void, WifiStatus> {
    final NextDriveConfigureActivity activity;

    @Override // android.os.AsyncTask
    public WifiStatus doInBackground(Void... params) {
        return loadStatus(params);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(WifiStatus result) {
        handleStatus(result);
    }

    LoadWifiStatusTask(NextDriveConfigureActivity activity) {
        this.activity = activity;
    }

    protected WifiStatus loadStatus(Void... params) {
        try {
            return new WifiCommands().getWifiStatus(this.activity.apiClient, this.activity.deviceUid, this.activity.serviceAddress);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (ApiException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void handleStatus(WifiStatus result) {
        // Only the COMPLETED state changes the screen. The status preference shows the ssid, and
        // the saved-network preference whose key equals the bssid, if there is one, is marked
        // Connected.
        if (result != null && result.state.equals("COMPLETED")) {
            this.activity.statusPreference.setSummary(result.ssid);
            Preference network = this.activity.networkCategory.findPreference(result.bssid);
            if (network != null) {
                network.setSummary("Connected");
            }
        }
        this.activity.onStatusLoaded();
        super.onPostExecute(result);
    }
}
