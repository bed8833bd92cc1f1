/*
 * Fetches the drive's storage list through NextDriveApi off the UI thread. On success it calls
 * setStorageList and then showStorageList on the activity. A null result means failure. An
 * ApiException, flagged in failed, calls onApiError, while an I/O or XML parse error shows the
 * no_wifi toast and finishes the activity.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.ToastHelper;

class LoadStorageListTask extends AsyncTask<Void, Void, List> {
	private boolean failed;
	final NextDriveConfigureActivity activity;
	
	LoadStorageListTask(NextDriveConfigureActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected List doInBackground( Void... params ) {
		List result = null;
		try {
			result = (new NextDriveApi()).getStorageList(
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
	protected void onPostExecute(List result) {
		onLoadFinished(result);
	}
	
	/**
	 * The failure path dismisses activity.loadingDialog, so it must already exist. The success
	 * path does not touch the dialog here.
	 */
	protected void onLoadFinished(List result) {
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
			activity.setStorageList(result);
			
			activity.showStorageList();
		}
		super.onPostExecute(result);
	}
}
