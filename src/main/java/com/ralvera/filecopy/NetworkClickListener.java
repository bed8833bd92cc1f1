/*
 * Handles a tap on one scanned Wi-Fi network: open networks connect at once, while secured ones
 * ask for a password first.
 */
package com.ralvera.filecopy;

import android.preference.Preference;

import com.ralvera.als.xml.ScanResult;

class NetworkClickListener implements Preference.OnPreferenceClickListener {
    final ScanNetworksTask task;
    private final ScanResult network;

    NetworkClickListener(ScanNetworksTask task, ScanResult network) {
        this.task = task;
        this.network = network;
    }

    @Override // android.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        // The security type comes from the task's parsing of capabilities. Only the exact value
        // none skips the password dialog, and in that case connect gets a null password.
        String type = this.task.securityType(this.network.capabilities);
        if (type.equals("none")) {
            this.task.activity.connect(this.network.ssid, type, null, this.network.bssid);
        } else {
            this.task.activity.showPasswordDialog(this.network.ssid, type, this.network.bssid);
        }
        return true;
    }
}
