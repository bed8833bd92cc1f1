/*
 * Coordinates an unlock run between the UI and its background task: startTask picks the local,
 * network or Dropbox task, and the tasks call back here to post prompts to the fragment's message
 * handler and block until the UI answers. A static counter under a static lock object acts as a
 * semaphore, so awaitResponse consumes one signalResponse whether it comes before or after the
 * wait. Answers are stored in status before signalling: 1 and 2 overwrite once or for all, 3 and 4
 * skip once or for all. unlockFile opens an extracted file in the image viewer, the music player
 * or another app.
 */
package com.ralvera.filecopy;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;

import com.ralvera.als.bitmapfun.ui.ImageDetailActivity;
import com.ralvera.als.bitmapfun.ui.ImageItem;
import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.musicplayer.MusicPlayback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UnlockController {
	Context context;
	/**
	 * Written by the choose methods and by awaitResponse on interrupt, and read by the worker
	 * after each prompt; the local and Dropbox tasks reset it to 0 in onPreExecute.
	 */
	int status;
	private AsyncTask currentTask;
	ApiClient apiClient;
	private static String watchDogLock = "unlock_watch_dog";
	/**
	 * Counts signals not yet consumed; being static, like the String used as monitor, it is shared
	 * by every controller.
	 */
	private static int signals;
	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;
	
	public UnlockController(Context context, ApiClient apiClient) {
		this.context = context;
		this.apiClient = apiClient;
		WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Unlock-WifiLock");
		// A lock that is not reference counted is freed by one release() no matter how many
		// acquire() calls came before.
		this.wifiLock.setReferenceCounted(false);
		PowerManager powerManager = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Unlock-WakeLock");
		this.wakeLock.setReferenceCounted(false);
	}
	
	/**
	 * storageType 0, 1 and 2 each start a different task; any other value starts nothing and
	 * leaves currentTask as it was.
	 */
	protected void startTask(int storageType, StorageFragment fragment,
			List<Integer> positions, String targetFolder, boolean openAfter) {
		// Dropping leftover signals stops the new task's first awaitResponse from passing on a
		// signal meant for an earlier run.
		signals = 0;
		switch (storageType) {
		case 0:
			currentTask = new LocalUnlockTask(this, fragment);
			((LocalUnlockTask) currentTask).execute(positions, targetFolder, openAfter);
			break;
		case 1:
			currentTask = new NetUnlockTask(this, fragment);
			((NetUnlockTask) currentTask).execute(positions, targetFolder, openAfter);
			break;
		case 2:
			currentTask = new DropboxUnlockTask(this, fragment);
			((DropboxUnlockTask) currentTask).execute(positions, targetFolder, openAfter);
			break;
		default:
			break;
		}
	}
	
	// Blocks the worker thread until the UI thread calls signalResponse(), or returns at once when
	// that call came first
	final void awaitResponse() {
		// An interrupt (a cancel) ends the wait and answers skip all, so nothing is replaced.
		synchronized (watchDogLock) {
			try {
				while (signals == 0)
					watchDogLock.wait();
				signals--;
			} catch (InterruptedException e) {
				status = 4;
				e.printStackTrace();
			}
		}
	}
	
	final void signalResponse() {
		synchronized (watchDogLock) {
			signals++;
			watchDogLock.notify();
		}
	}
	
	void showUnlockError(Context context, StorageFragment fragment) {
		// Posts the error prompt after a 2000 ms delay, then blocks the worker until a
		// signalResponse such as resume(); the calling task then moves on to the next item.
		Message msg = fragment.messageHandler.obtainMessage(0, 14, 0);
		Bundle data = new Bundle();
		data.putString("title", context.getString(R.string.error_unlock));
		data.putString("msg", context.getString(R.string.ask_to_continue));
		msg.setData(data);
		fragment.messageHandler.sendMessageDelayed(msg, 2000L);
		awaitResponse();
	}
	
	protected void resume() {
		signalResponse();
	}
	
	protected void cancelTask() {
		// cancel(true) interrupts the worker thread as well as setting the flag the task loops
		// check through isCancelled().
		currentTask.cancel(true);
	}
	
	/**
	 * The caller reads the answer from status after this returns; the prompt itself carries only
	 * fileName.
	 */
	void showFileNameMessage(StorageFragment fragment, String fileName) {
		Message msg = fragment.messageHandler.obtainMessage(0, 7, 0);
		Bundle data = new Bundle();
		data.putString("fileName", fileName);
		msg.setData(data);
		fragment.messageHandler.sendMessageDelayed(msg, 2000L);
		awaitResponse();
	}

	/**
	 * status is written before signalResponse, so the monitor handoff makes the new value visible
	 * to the worker when it wakes from awaitResponse.
	 */
	protected void chooseOverwrite() {
		status = 1;
		signalResponse();
	}

	protected void chooseOverwriteAll() {
		status = 2;
		signalResponse();
	}

	protected void chooseSkip() {
		status = 3;
		signalResponse();
	}

	protected void chooseSkipAll() {
		status = 4;
		signalResponse();
	}
	
	/**
	 * Images and audio go to the app's own viewer and player; other files go to FileUtil.openFile,
	 * and a false result posts an unsupported-format message at once without blocking the worker.
	 */
	final void unlockFile(Context context, StorageFragment fragment, File file) {
		if (FileIcon.isImage(file.getName())) {
			openImageViewer(context, file);
		} else if (FileIcon.isAudio(file.getName())) {
			playMusic(context, file);
		} else {
			if (!FileUtil.openFile(context, file)) {
				Message msg = fragment.messageHandler.obtainMessage(1, 1, 0);
				Bundle data = new Bundle();
				data.putString("msg", context.getString(R.string.unsupported_format));
				msg.setData(data);
				fragment.messageHandler.sendMessage(msg);
				return;
			}
		}
	}
	
	/**
	 * Builds a one-image list, wrapped in a list of lists under the "images" key, and starts at
	 * index 0; the same file path serves as both path and cachePath.
	 */
	private void openImageViewer(Context context, File file) {
		List<ImageItem> list = new ArrayList<ImageItem>();
		if (FileIcon.isImage(file.getName())) {
			ImageItem image = new ImageItem();
			image.name = file.getName();
    		image.path = file.getAbsolutePath();
    		image.size = file.length();
    		image.isLocal = true;
    		image.cachePath = file.getAbsolutePath();
    		list.add(image);
		}
		Intent intent = new Intent(context, ImageDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", 0);
		List<List<ImageItem>> listList = new ArrayList<List<ImageItem>>();
		listList.add(list);
		bundle.putParcelableArrayList("images", (ArrayList) listList);
		bundle.putInt("startIndex", 0);
		intent.putExtras(bundle);
        context.startActivity(intent);
	}
	
	/**
	 * The list stays empty for a non-audio name; unlockFile calls this only after FileIcon.isAudio
	 * passes, so it holds one path played from index 0.
	 */
	private void playMusic(Context context, File file) {
		List<String> list = new ArrayList<String>();
		if (FileIcon.isAudio(file.getName())) {
			list.add(file.getAbsolutePath());
		}
		MusicPlayback.setDeviceUid(null);
		String[] paths = list.toArray(new String[list.size()]);
		MusicPlayback.play(context, paths, 0);
	}
}
