/*
 * Saves settings when the password is turned off, or when it is on and at least eight characters
 * long; otherwise it shows the password-length message.
 */
package com.ralvera.filecopy;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
	final DeviceNameAndSecurityActivity activity;

	SaveClickListener(DeviceNameAndSecurityActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// A disabled password skips the length check, and the null test comes first so that
		// length() is only called on text that exists.
		if (! activity.passwordEnabledPreference.isChecked() || 
				(activity.passwordPreference.getText() != null 
				&& activity.passwordPreference.getText().length() >= 8)) {
			activity.save();
		} else {
			activity.showMessage("", activity.getString(R.string.password_limit));
		}
	}
}
