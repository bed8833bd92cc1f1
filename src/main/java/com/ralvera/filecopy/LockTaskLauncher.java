package com.ralvera.filecopy;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;

import com.ralvera.als.helpers.ApiClient;

import java.util.List;

/**
 * Creates wifi and partial wake locks and makes a background task wait on the UI through one
 * shared monitor.
 */
public class LockTaskLauncher {

	private AsyncTask task;

	public LockTaskLauncher(Context context, ApiClient apiClient) {
		this.context = context;
		this.apiClient = apiClient;
		wifiLock = ((WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
				WifiManager.WIFI_MODE_FULL, "Lock-WifiLock");
		// The locks are not reference counted, so a single release undoes any number of acquires.
		wifiLock.setReferenceCounted(false);
		wakeLock = ((PowerManager) this.context
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "Lock-WakeLock");
		wakeLock.setReferenceCounted(false);
	}

	protected void startTask(int type, StorageFragment fragment,
			List positions, String password) {
		// Types 0, 1 and 2 pick the task; any other value starts nothing.
		signals = 0;
		switch (type) {
		case 0:
			task = new LocalLockTask(this, fragment);
			((LocalLockTask) task).execute(positions,
					password);
			break;
		case 1:
			task = new NetLockTask(this, fragment);
			((NetLockTask) task).execute(positions,
					password);
			break;
		case 2:
			task = new DropboxLockTask(this, fragment);
			((DropboxLockTask) task).execute(positions,
					password);
			break;
		default:
			break;
		}
	}

	// Blocks the calling worker thread until signal() is called, or returns at once when a signal
	// came first
	final void await() {
		// LOCK_KEY is static, so all instances share one monitor, and notify wakes only one
		// waiter. An interrupt (a cancel) ends the wait without any signal and answers skip all,
		// so nothing is replaced.
		synchronized (LOCK_KEY) {
			try {
				while (signals == 0)
					LOCK_KEY.wait();
				signals--;
			} catch (InterruptedException e) {
				state = 4;
				e.printStackTrace();
			}
		}

	}

	final void signal() {
		synchronized (LOCK_KEY) {
			signals++;
			LOCK_KEY.notify();
		}
	}

	void showLockError(Context context, StorageFragment fragment) {
		// The dialog message is posted with a 2000 ms delay. The worker then blocks until the UI
		// answers through release or a setState method.
		Message message = fragment.messageHandler.obtainMessage(0,
				12, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", context.getString(R.string.error_lock));
		bundle.putString(
				"msg",
				context.getString(R.string.ask_to_continue));
		message.setData(bundle);
		fragment.messageHandler
				.sendMessageDelayed(message, 2000L);
		await();
	}

	protected void release() {
		signal();
	}

	protected void cancelTask() {
		task.cancel(true);
	}

	void showFileName(StorageFragment fragment, String fileName) {
		// Same pattern: the file name is posted to the UI, then the worker blocks until it is
		// signalled.
		Message msg = fragment.messageHandler
				.obtainMessage(0, 7, 0);
		Bundle bundle = new Bundle();
		bundle.putString("fileName", fileName);
		msg.setData(bundle);
		fragment.messageHandler.sendMessageDelayed(msg, 2000L);
		await();
	}

	protected void chooseOverwrite() {
		// state is written before the wake-up, so the worker can read the UI's answer as soon as
		// await returns.
		state = 1;
		signal();
	}

	protected void chooseOverwriteAll() {
		state = 2;
		signal();
	}

	protected void chooseSkip() {
		state = 3;
		signal();
	}

	protected void chooseSkipAll() {
		state = 4;
		signal();
	}

	int state;
	Context context;
	ApiClient apiClient;
	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;
	private static String LOCK_KEY = "lock_watch_dog";
	private static int signals;
}
