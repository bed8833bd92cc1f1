/*
 * Starts one background copy task chosen by the source and destination storage types, and lets
 * that task pause until the user answers a question. The task's thread calls askOverwrite or
 * showErrorDialog, which post a message to the fragment's handler and then block in waitForUser.
 * The UI side calls resumeCopy or a choose method, which sets userChoice and releases the task
 * through a static counter guarded by watchDogLock. The space checks ask either the remote storage
 * list or the Dropbox account quota.
 */
package com.ralvera.filecopy;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.xml.StorageInfo;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class CopyMachine extends AppConstants {

	Context context;
	ApiClient session;
	
	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;
	AsyncTask currentTask;
	
	/**
	 * Static, so every CopyMachine shares this one monitor and one signal count.
	 */
	private static String watchDogLock = "copy_watch_dog";
	/**
	 * Counts wakeups not yet consumed. A wakeWaiter that runs before the task reaches waitForUser
	 * is kept here rather than lost.
	 */
	private static int signals;
	
	public CopyMachine(Context context, ApiClient apiClient) {
		this.context = context;
		this.session = apiClient;

		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Copy-WifiLock");
		// Not reference counted, so one release undoes any number of acquires.
		wifiLock.setReferenceCounted(false);
		
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Copy-WakeLock");
		wakeLock.setReferenceCounted(false);
	}
	
	protected void startCopy(StorageFragment source, StorageFragment dest) {
		// Clears leftover signals from an earlier copy, so a late answer cannot release the first
		// wait of this copy.
		signals = 0;
		Logger.debug("CopyMachine", "mSourceType: " + String.valueOf(sourceType));
		Logger.debug("CopyMachine", "mSourceUID: " + sourceUid);
		Logger.debug("CopyMachine", "mSourceIP: " + sourceIp);
		Logger.debug("CopyMachine", "mSourceDir: " + sourceDir);
		Logger.debug("CopyMachine", "mDestType: " + String.valueOf(destType));
		Logger.debug("CopyMachine", "mDestUID: " + destUid);
		Logger.debug("CopyMachine", "mDestIP: " + destIp);
		Logger.debug("CopyMachine", "mDestDir: " + destDir);
		
		// storage types: 0 local, 1 network, 2 Dropbox
		switch (sourceType) {
		// For example, sourceType 0 with destType 1 runs LocalToNetCopyTask. Same-type pairs get
		// only the source fragment. An unmatched destType starts nothing and leaves currentTask as
		// it was.
		case 0:
			if( destType == 0 ) {
				currentTask = new LocalToLocalCopyTask(this, source);
				((LocalToLocalCopyTask)currentTask).execute(new String[0]);
			} else if( destType == 1 ) {
				currentTask = new LocalToNetCopyTask(this, source, dest);
				((LocalToNetCopyTask)currentTask).execute(new String[0]);
			} else if( destType == 2 ) {
				currentTask = new LocalToDropboxCopyTask(this, source, dest);
				((LocalToDropboxCopyTask)currentTask).execute(new String[0]);
			}
			break;
		case 1:
			if( destType == 0 ) {
				currentTask = new NetToLocalCopyTask(this, source, dest);
				((NetToLocalCopyTask)currentTask).execute(new String[0]);
			} else if( destType == 1 ) {
				currentTask = new NetToNetCopyTask(this, source);
				((NetToNetCopyTask)currentTask).execute(new String[0]);
			} else if( destType == 2 ) {
				currentTask = new NetToDropboxCopyTask(this, source, dest);
				((NetToDropboxCopyTask)currentTask).execute(new String[0]);
			}
			break;
		case 2:
			if( destType == 0 ) {
				currentTask = new DropboxToLocalCopyTask(this, source, dest);
				((DropboxToLocalCopyTask)currentTask).execute(new String[0]);
			} else if( destType == 1 ) {
				currentTask = new DropboxToNetCopyTask(this, source, dest);
				((DropboxToNetCopyTask)currentTask).execute(new String[0]);
			} else if( destType == 2 ) {
				currentTask = new DropboxToDropboxCopyTask(this, source);
				((DropboxToDropboxCopyTask)currentTask).execute(new String[0]);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Blocks the calling thread until resumeCopy or a choose method notifies, or returns at once
	 * when that came first. An interrupt (a cancel) also ends the wait, answering skip all so
	 * that nothing is replaced.
	 */
	void waitForUser() {
		synchronized (watchDogLock) {
			try {
				while (signals == 0)
					watchDogLock.wait();
				// Uses up exactly one signal, so each answer releases exactly one wait.
				signals--;
			} catch (InterruptedException e) {
				userChoice = CHOICE_SKIP_ALL;
				e.printStackTrace();
			}
		}
	}
	
	private void wakeWaiter() {
		synchronized (watchDogLock) {
			signals++;
			// A single notify is enough because only the one running task waits here.
			watchDogLock.notify();
		}
	}
	
	void showErrorDialog(Context context, StorageFragment fragment) {
		// arg1 tells the handler which dialog to show. The message is delayed 2000 ms, and then
		// this thread blocks until the user answers.
		Message msg = fragment.messageHandler.obtainMessage(0, 5, 0);
		Bundle b = new Bundle();
		b.putString("title", context.getString(R.string.error_file_copy));
		b.putString("msg", context.getString(R.string.ask_to_continue));
		msg.setData(b);
		fragment.messageHandler.sendMessageDelayed(msg, 2000);
		waitForUser();
	}
	
	int userChoice;
	private static final int CHOICE_OVERWRITE = 1;
	private static final int CHOICE_OVERWRITE_ALL = 2;
	private static final int CHOICE_SKIP = 3;
	private static final int CHOICE_SKIP_ALL = 4;
	
	protected void resumeCopy() {
		wakeWaiter();
	}
	
	protected void cancelCopy() {
		// Passing true interrupts the task's thread, which also ends a wait in progress in
		// waitForUser.
		currentTask.cancel(true);
	}
	protected void chooseOverwrite() {
		userChoice = CHOICE_OVERWRITE;
		wakeWaiter();
	}
	protected void chooseOverwriteAll() {
		userChoice = CHOICE_OVERWRITE_ALL;
		wakeWaiter();
	}
	protected void chooseSkip() {
		userChoice = CHOICE_SKIP;
		wakeWaiter();
	}
	protected void chooseSkipAll() {
		userChoice = CHOICE_SKIP_ALL;
		wakeWaiter();
	}
	
	final boolean hasEnoughSpace(String uid, String ip, long totalLength) {
		boolean hasSpace = true;
		
		NextDriveApi driveApi = new NextDriveApi();
		try {
			List<StorageInfo> list = driveApi.getStorageList(session, uid, ip);
			Logger.debug("CopyMachine", "free: " + list.get(0).freeSpace);
			// keep 100 MB in reserve on the remote storage
			if( totalLength > Long.parseLong(list.get(0).freeSpace) - 100 * 1024 * 1024 ) {
				hasSpace = false;
			}
		} catch (IOException e) {
			// On any failure hasSpace stays true, so the copy goes ahead without the check.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		}
		
		return hasSpace;
	}
	
	boolean hasFreeSpace(long totalLength) {
		boolean hasSpace = true;
		
		try {
			DropboxAPI.Account account = DropboxUtil.api.accountInfo();
			// Free space is the quota minus normal and shared use. Example: quota 2 GB, 1.5 GB
			// normal and 0.2 GB shared leave 0.3 GB.
			long free = account.quota - account.quotaNormal - account.quotaShared;
			Logger.debug("CopyMachine", "free: " + String.valueOf(free));
			if( totalLength > free ) {
				hasSpace = false;
			}
		} catch (DropboxException e) {
			// A failed account query also reports enough space.
			e.printStackTrace();
		}
		
		return hasSpace;
	}
	
	void showInsufficientStorage(StorageFragment fragment) {
		Message msg = fragment.messageHandler.obtainMessage(0, 15, 0);
		Bundle b = new Bundle();
		b.putString("title", context.getString(R.string.warning));
		b.putString("msg", context.getString(R.string.insufficient_storage));
		msg.setData(b);
		// Sent at once, and the caller does not wait, unlike the overwrite and error dialogs.
		fragment.messageHandler.sendMessage(msg);
	}
	
	void askOverwrite(StorageFragment fragment, String fileName) {
		Message msg = fragment.messageHandler.obtainMessage(0, 7, 0);
		Bundle b = new Bundle();
		b.putString("fileName", fileName);
		msg.setData(b);
		// Like the error dialog, this is shown after a 2000 ms delay.
		fragment.messageHandler.sendMessageDelayed(msg, 2000);
		// Blocks until the overwrite answer is signalled through wakeWaiter.
		waitForUser();
	}
}
