/*
 * Connect button handler that passes the stored MAC address, SSID and encryption, plus the typed
 * password, to the activity's connectNetwork.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;
import android.widget.EditText;

class ConnectListener implements DialogInterface.OnClickListener {
	final NextDriveConfigureActivity activity;
	private final String macAddress;
	private final String networkSsid;
	private final EditText passwordInput;
	private final String encryption;
	
	ConnectListener(NextDriveConfigureActivity activity,
			String macAddress, String networkSsid,
			EditText passwordInput, String encryption) {
		this.activity = activity;
		this.macAddress = macAddress;
		this.networkSsid = networkSsid;
		this.passwordInput = passwordInput;
		this.encryption = encryption;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reads the password at click time, so it holds whatever the user last typed.
		activity.connectNetwork(macAddress, networkSsid,
				passwordInput.getText().toString(),
				encryption);
	}
}
