/*
 * Reads the drive's Wi-Fi configuration through DeviceInfoService in the background. On success it
 * calls setWifiConfig and then showWifiConfig on the activity. Only an ApiException sets failed
 * and leads to onApiError. An I/O or XML parse failure shows the no_wifi toast and finishes the
 * activity.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ToastHelper;
import com.ralvera.als.xml.WifiConfig;

class LoadWifiConfigTask extends AsyncTask<Void, Void, WifiConfig> {
	private boolean failed;
	final NextDriveConfigureActivity activity;
	
	LoadWifiConfigTask(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected WifiConfig doInBackground( Void... params ) {
		WifiConfig result = null;
		try {
			// The activity's apiClient, deviceUid and serviceAddress are read on the worker
			// thread, so they must be set before execute.
			result = (new DeviceInfoService()).getWifiConfig(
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
	protected void onPostExecute(WifiConfig result) {
		onLoadFinished(result);
	}
	
	protected void onLoadFinished(WifiConfig result) {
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
			activity.setWifiConfig(result);
			
			activity.showWifiConfig();
		}
		super.onPostExecute(result);
	}
}
