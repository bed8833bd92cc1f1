package com.ralvera.filecopy;

import android.preference.Preference;

import com.ralvera.als.xml.ScanResult;

class NetworkClickListener implements Preference.OnPreferenceClickListener {
    final PopulateNetworkListTask outer;
    private final ScanResult network;

    NetworkClickListener(PopulateNetworkListTask task, ScanResult item) {
        this.outer = task;
        this.network = item;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        String type = this.outer.securityType(this.network.capabilities);
        if (type.equals("none")) {
            this.outer.activity.connect(this.network.ssid, type, null, this.network.bssid);
        } else {
            this.outer.activity.showPasswordDialog(this.network.ssid, type, this.network.bssid);
        }
        return true;
    }
}
