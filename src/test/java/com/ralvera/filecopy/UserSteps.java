package com.ralvera.filecopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Drives the app as a user would: taps, waits for its background work, reads the screen. */
class UserSteps {

	/** Runs the main thread until cond holds (background tasks run on their own threads). */
	static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the delayed messages that carry a worker's question reach the screen. */
	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	static String read(File file) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * The phone's storage. Robolectric puts external storage and the app's external files in two
	 * folders; a phone has one, so external storage is set to the files' root.
	 */
	static File phone() {
		File files = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
		File root = new File(files.getPath().substring(0, files.getPath().indexOf("/Android/data/")));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		return root;
	}

	/** Taps the launcher's row and opens the main screen it asks for. */
	static ActivityController<MainActivity> openFromLauncher(LauncherActivity launcher, int row) {
		StickyListHeadersListView list = (StickyListHeadersListView) launcher.findViewById(R.id.storage_list);
		list.getWrappedList().performItemClick(null, row, row);
		Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return open(MainActivity.class, intent);
	}

	static <T extends MainActivity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The page shown, once its listing is on screen. */
	static StorageFragment page(MainActivity activity) {
		waitFor("the page", () -> activity.currentPage().isAdded() && activity.currentPage().listView != null);
		return activity.currentPage();
	}

	static int position(StorageFragment page, String name) {
		for (int i = 0; i < page.items.size(); i++)
			if (page.items.get(i).id.equals(name))
				return i;
		return -1;
	}

	static void tap(StorageFragment page, String name) {
		int position = position(page, name);
		ListView list = page.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static void longPress(StorageFragment page, String name) {
		int position = position(page, name);
		ListView list = page.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** The contextual action bar a long press started. */
	static android.support.v7.view.ActionMode actionMode(StorageFragment page) throws Exception {
		java.lang.reflect.Field helper = StorageFragment.class.getDeclaredField("contextMenuHelper");
		helper.setAccessible(true);
		Object adapter = helper.get(page);
		java.lang.reflect.Field mode = adapter.getClass().getDeclaredField("actionMode");
		mode.setAccessible(true);
		return (android.support.v7.view.ActionMode) mode.get(adapter);
	}

	static void actionBar(StorageFragment page, int item) throws Exception {
		actionMode(page).getMenu().performIdentifierAction(item, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the latest dialog's text field and presses its positive button. */
	static void answer(String text) {
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (text != null)
			((android.widget.EditText) dialog.findViewById(R.id.edittext_input)).setText(text);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static android.app.AlertDialog latestDialog() {
		return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	static String message(android.app.AlertDialog dialog) {
		return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * A fresh Dropbox account on a new temporary folder, as a launcher would find it: no api built
	 * yet, and the keys of an earlier sign-in stored or none.
	 */
	static File dropbox(boolean linked) throws IOException {
		File folder = java.nio.file.Files.createTempDirectory("dropbox").toFile();
		System.setProperty("dropbox.folder", folder.getPath());
		System.clearProperty("dropbox.quota");
		com.ralvera.als.helpers.DropboxUtil.api = null;
		android.content.SharedPreferences.Editor keys = org.robolectric.RuntimeEnvironment.getApplication()
				.getSharedPreferences("dropbox", android.content.Context.MODE_PRIVATE).edit().clear();
		if (linked)
			keys.putString("ACCESS_KEY", "oauth2:").putString("ACCESS_SECRET", "token");
		keys.commit();
		return folder;
	}

	/** The row of the named storage (rows may shift: drives heard on the network come before Dropbox). */
	static int row(java.util.List storages, String name) {
		for (int i = 0; i < storages.size(); i++)
			if (((StorageClass) storages.get(i)).id.equals(name))
				return i;
		return -1;
	}
}
