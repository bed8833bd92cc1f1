/*
 * Saves the typed password in the activity's preferences under the device UID, Base64 encoded
 * without line breaks, then reloads the activity.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;
import android.util.Base64;
import android.widget.EditText;

class SavePasswordListener implements DialogInterface.OnClickListener {
	final NextDriveConfigureActivity activity;
	private final EditText passwordInput;
	
	SavePasswordListener(NextDriveConfigureActivity activity,
			EditText passwordInput) {
		this.activity = activity;
		this.passwordInput = passwordInput;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.preferences.edit()
				.putString(activity.deviceUid, Base64.encodeToString(
						passwordInput.getText().toString().getBytes(),
						Base64.NO_WRAP))
				.commit();
		// Reload runs only after commit returns, so the stored value is in place.
		activity.reload();
	}
}
