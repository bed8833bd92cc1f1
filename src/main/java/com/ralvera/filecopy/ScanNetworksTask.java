/*
 * Has the device scan for Wi-Fi networks through WifiCommands and the activity's API client, then
 * lists the results as clickable preferences. The background step starts a scan and then reads its
 * results. onPostExecute rebuilds the activity's network category from them and notifies the
 * activity whether or not the scan succeeded.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;
import android.preference.Preference;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.xml.ScanResult;

class ScanNetworksTask extends AsyncTask<Void, Void, List> {
    final NextDriveConfigureActivity activity;

    @Override // android.os.AsyncTask
    public List doInBackground(Void... params) {
        return loadNetworkItems(params);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(List result) {
        populateNetworks(result);
    }

    ScanNetworksTask(NextDriveConfigureActivity activity) {
        this.activity = activity;
    }

    /**
     * Any IO, XML parsing or API failure is printed and returns null, which populateNetworks
     * treats as no networks.
     */
    protected List loadNetworkItems(Void... params) {
        try {
            WifiCommands commands = new WifiCommands();
            commands.startScan(this.activity.apiClient, this.activity.deviceUid, this.activity.serviceAddress);
            return commands.getScanResults(this.activity.apiClient, this.activity.deviceUid, this.activity.serviceAddress);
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

    protected void populateNetworks(List results) {
        // The category is cleared first, so a rescan replaces earlier entries instead of appending
        // to them.
        this.activity.networkCategory.removeAll();
        if (results != null) {
            // The raw list is cast unchecked, so its elements must be ScanResult.
            for (ScanResult network : (List<ScanResult>) results) {
                Preference item = new Preference(this.activity.context);
                // Each preference is keyed by BSSID and titled by SSID. Its click listener
                // receives this task and the scan result.
                item.setKey(network.bssid);
                item.setTitle(network.ssid);
                item.setOnPreferenceClickListener(new NetworkClickListener(this, network));
                this.activity.networkCategory.addPreference(item);
            }
        }
        // This runs even for null results, so the activity is notified after a failed scan too.
        this.activity.onScanFinished();
        super.onPostExecute(results);
    }

    /**
     * The match is case-insensitive and wpa is checked before wep, so "[WPA2-PSK][WEP]" gives
     * "wpapsk". A null string, or one with neither substring, gives "none".
     */
    String securityType(String capabilities) {
        String type = "none";
        if (capabilities != null) {
            String lowerCase = capabilities.toLowerCase();
            if (lowerCase.indexOf("wpa") != -1) {
                type = "wpapsk";
            } else if (lowerCase.indexOf("wep") != -1) {
                type = "wep";
            }
        }
        return type;
    }
}
