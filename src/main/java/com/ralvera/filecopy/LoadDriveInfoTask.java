/*
 * Fetches the drive's device information through NextDriveApi in the background, under a loading
 * dialog stored on the activity. It then either hands the result to the activity to display or
 * ends the configuration screen. failed separates the two kinds of failure. It is set only for an
 * ApiException, which leads to onApiError. An I/O or XML parse failure instead shows the no_wifi
 * toast and finishes the activity.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ProgressDialogs;
import com.ralvera.als.helpers.ToastHelper;
import com.ralvera.als.xml.DeviceInfo;

class LoadDriveInfoTask extends AsyncTask<Void, Void, DeviceInfo> {
	private boolean failed;
	final NextDriveConfigureActivity activity;
	
	LoadDriveInfoTask(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		activity.loadingDialog = ProgressDialogs.create(activity.context, "",
		        activity.getString(R.string.loading));
		activity.loadingDialog.show();
		super.onPreExecute();
	}
	
	@Override
	protected DeviceInfo doInBackground( Void... params ) {
		DeviceInfo result = null;
		try {
			result = (new NextDriveApi()).getNextDriveInfo(
                    activity.apiClient, activity.deviceUid, activity.serviceAddress);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			failed = true;
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(DeviceInfo result) {
		onLoadFinished(result);
	}
	
	protected void onLoadFinished(DeviceInfo result) {
		if (result == null) {
			activity.loadingDialog.dismiss();
			if (failed) {
				activity.onApiError();
			} else {
				ToastHelper.show(
						activity.context,
						activity.getString(R.string.no_wifi));
				activity.finish();
			}
		} else {
			// setDeviceInfo stores the result before showDeviceInfo displays it. This task
			// dismisses the loading dialog only on the failure path.
			activity.setDeviceInfo(result);
			
			activity.showDeviceInfo();
		}
		super.onPostExecute(result);
	}
}
