/*
 * Saves the device name, plus the password when it is enabled, to the device on a background
 * thread behind a progress dialog. The activity then finishes with RESULT_OK on success or with
 * result code 1 otherwise. Any XML, IO or API exception is logged and counts as a failure.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ProgressDialogs;
import org.xmlpull.v1.XmlPullParserException;

class SaveSettingsTask extends AsyncTask<Void, Void, Boolean>{
	private ProgressDialog progressDialog;
	final DeviceNameAndSecurityActivity activity;

	SaveSettingsTask(DeviceNameAndSecurityActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.create(activity.context, "", activity.getString(R.string.saving));
		progressDialog.show();
		super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return saveSettings(params);
	}
	
	protected Boolean saveSettings(Void... params) {
		boolean result = false;
		try {
			DeviceInfoService deviceInfoService = new DeviceInfoService();
			if (activity.passwordEnabledPreference.isChecked()) {
				result = deviceInfoService.saveWithPassword(
						activity.session, activity.passwordKey, activity.ip, activity.deviceNamePreference.getText(), 
						activity.passwordPreference.getText());
			} else {
				// Turning the password off removes the stored pref_device_password locally before
				// only the name is sent.
				activity.preferences.edit().remove("pref_device_password").commit();
				result = deviceInfoService.saveName(activity.session, activity.passwordKey, activity.ip, activity.deviceNamePreference.getText());
				
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		}
		// result stays false if an exception stopped the save.
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		onSaveFinished(result);
	}
	
	protected void onSaveFinished(Boolean result) {
		progressDialog.dismiss();
		// result is a Boolean and is unboxed here.
		if (result) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			// 1 equals Activity.RESULT_FIRST_USER, so the caller can tell a failed save apart from
			// RESULT_CANCELED.
			activity.setResult(1);
			activity.finish();
		}
		super.onPostExecute(result);
	}
}
