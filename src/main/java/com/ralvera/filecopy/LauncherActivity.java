/*
 * Builds the storage list shown at launch, starting with the phone and Dropbox, and keeps it
 * updated with drives announced on the network. While the activity is resumed, a
 * ServiceDiscoveryTask runs on the thread pool and a Timer runs StaleStorageCheckTask every
 * second. onPause stops both and closes the task's socket. New drives are inserted before Dropbox,
 * so Dropbox stays last, and buildDropboxItems relies on that. Opening a storage starts
 * MainActivity for result with request code 2.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ToastHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the storages: the phone, the NextDrive drives heard on the network, and Dropbox.
 */
public class LauncherActivity extends AppCompatActivity {

	ArrayList storages = new ArrayList();
	Context context;
	StaleStorageHandler handler = new StaleStorageHandler(this);
	/** The path of the phone's primary storage. */
	String externalStoragePath;

	private LauncherStorageAdapter adapter;
	private ServiceDiscoveryTask discoveryTask;
	private Timer expiryTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		context = this;
		externalStoragePath = Environment.getExternalStorageDirectory().getPath();
		// The API object is a static field of DropboxUtil, so it is built only by the first
		// instance that gets here.
		if (DropboxUtil.api == null)
			DropboxUtil.api = new DropboxAPI<AndroidAuthSession>(DropboxUtil.createApi(this));

		StorageClass phone = new StorageClass();
		// In this class, type 0 marks the phone, 1 a discovered drive and 2 Dropbox.
		phone.type = 0;
		phone.id = getString(R.string.phone);
		phone.description = externalStoragePath;
		storages.add(phone);

		StorageClass dropbox = new StorageClass();
		dropbox.type = 2;
		dropbox.id = getString(R.string.dropbox);
		dropbox.description = null;
		storages.add(dropbox);

		adapter = new LauncherStorageAdapter(this, this, storages);
		StickyListHeadersListView list = (StickyListHeadersListView) findViewById(R.id.storage_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new LauncherItemClickListener(this));
		findViewById(R.id.button_settings).setOnClickListener(new OpenSettingsClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from signing in to Dropbox.
		DropboxUtil.finishAuth(this);
		// A new task and timer are made on every resume because onPause cancels the previous ones.
		// A cancelled AsyncTask or Timer cannot be started again.
		discoveryTask = new ServiceDiscoveryTask(this);
		discoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		expiryTimer = new Timer();
		expiryTimer.schedule(new StaleStorageCheckTask(this), 1000, 1000);
	}

	@Override
	protected void onPause() {
		discoveryTask.cancel(true);
		if (discoveryTask.socket != null)
			discoveryTask.socket.close();
		expiryTimer.cancel();
		super.onPause();
	}

	/**
	 * A drive announces itself with its uid, name and address (modified UTF-8 strings) and its
	 * lock state (an int). A new drive is listed before Dropbox; a known one is refreshed.
	 */
	void handlePacket(byte[] packet) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
		String uid = in.readUTF();
		String name = in.readUTF();
		String address = in.readUTF();
		int lockState = in.readInt();

		StorageClass drive = null;
		// Drives are matched by uid, which is kept in label. The loop has no break, so the last
		// match is used.
		for (Object storage : storages) {
			if (((StorageClass) storage).type == 1 && ((StorageClass) storage).label.equals(uid))
				drive = (StorageClass) storage;
		}
		if (drive == null) {
			drive = new StorageClass();
			drive.type = 1;
			drive.label = uid;
			// Inserting at size - 1 puts the drive just before Dropbox. For example, with [phone,
			// Dropbox] the first drive lands at index 1.
			storages.add(storages.size() - 1, drive);
		}
		drive.id = name;
		drive.description = address;
		drive.lockState = lockState;
		// created records when the drive was last heard from, and every packet refreshes it.
		drive.created = System.currentTimeMillis();
		refreshStorages();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 comes from openStorage. A -99 result from MainActivity shows the
		// not_authentic toast.
		if (requestCode == 2 && resultCode == -99)
			ToastHelper.show(this, getString(R.string.not_authentic));
	}

	/**
	 * Opens the Dropbox page once the account's details are loaded.
	 */
	void openDropbox() {
		new DropboxAccountLoadTask(this).execute();
	}

	/**
	 * The Dropbox entry, described by the account's free space when the account could be read.
	 */
	ArrayList buildDropboxItems(DropboxAPI.Account account) {
		// Assumes Dropbox is the last entry. Free space is quota minus quotaNormal minus
		// quotaShared: a quota of 2000 with 500 normal and 100 shared shows 1400 free of 2000. A
		// null account keeps the previous description.
		StorageClass dropbox = (StorageClass) storages.get(storages.size() - 1);
		if (account != null)
			dropbox.description = getString(R.string.storage_space,
					FileUtil.formatSize(this, account.quota - account.quotaNormal - account.quotaShared),
					FileUtil.formatSize(this, account.quota));
		refreshStorages();
		ArrayList items = new ArrayList();
		items.add(dropbox);
		return items;
	}

	/**
	 * Opens the main screen with one page, under the given title, for the given storage.
	 */
	void openStorage(String title, ArrayList items) {
		((StorageClass) items.get(0)).id = title;
		// The title overwrites the first item's id, and that item is the object itself, not a
		// copy. From buildDropboxItems it is the Dropbox entry in storages, so that entry is
		// renamed too.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("index", 0);
		intent.putExtra("storages", items);
		startActivityForResult(intent, 2);
	}

	void refreshStorages() {
		adapter.notifyDataSetChanged();
	}

	String describeStorage(String path) {
		// StatFs reads the filesystem that holds path. The text shows its available and total
		// bytes, each formatted by FileUtil.
		StatFs stat = new StatFs(path);
		return getString(R.string.storage_space, FileUtil.formatSize(this, stat.getAvailableBytes()),
				FileUtil.formatSize(this, stat.getTotalBytes()));
	}

	void showMessage(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, new EmptyDialogClickListener(this)).show();
	}
}
