/*
 * Shared steps for the Robolectric tests. Each helper does one thing a user would do, such as
 * tapping a row, long-pressing, picking an action bar item, answering a dialog or switching wifi,
 * then drains the main looper so the app has reacted before the caller looks. Work the app runs
 * off the main thread is awaited with waitFor, which polls a condition against real time and fails
 * after fifteen seconds. The flow helpers chain: openFromLauncher, chooser and destination build
 * each screen from the intent the previous one started. page waits until a listing exists, and
 * position, tap and longPress find rows by item id in that listing.
 */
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
		// The deadline is wall-clock time because worker threads run in real time; idle only runs
		// messages already on the main looper.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Draining first lets messages posted by workers update the screen before the
			// condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// fail throws an AssertionError naming what never came.
		fail("timed out waiting for " + what);
	}

	/** Lets the delayed messages that carry a worker's question reach the screen. */
	static void idleFor(int seconds) {
		// Advancing the looper's clock runs messages that fall due within that span; a plain
		// idle() leaves delayed ones waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static File write(File file, String text) throws IOException {
		// Missing parents are created, so a path such as Docs/inner.txt also makes Docs. An
		// existing file is overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	static String read(File file) throws IOException {
		// Reads the whole file as UTF-8, the encoding write uses.
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * The phone's storage. Robolectric puts external storage and the app's external files in two
	 * folders; a phone has one, so external storage is set to the files' root.
	 */
	static File phone() {
		// The first external files folder has the form root/Android/data/package/files, and the
		// root is the part before "/Android/data/". A path without it makes indexOf return -1, and
		// substring then throws.
		File files = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
		File root = new File(files.getPath().substring(0, files.getPath().indexOf("/Android/data/")));
		// Set on every call, so the app's external storage is always the folder the tests write
		// into.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		return root;
	}

	/** Taps the launcher's row and opens the main screen it asks for. */
	static ActivityController<MainActivity> openFromLauncher(LauncherActivity launcher, int row) {
		StickyListHeadersListView list = (StickyListHeadersListView) launcher.findViewById(R.id.storage_list);
		// The click goes to the wrapped list with row as both position and id; no row view is
		// needed.
		list.getWrappedList().performItemClick(null, row, row);
		// The main screen is started for a result, so the intent is read from that queue.
		Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return open(MainActivity.class, intent);
	}

	static <T extends MainActivity> ActivityController<T> open(Class<T> type, Intent intent) {
		// The intents started so far are read: a test waiting for the next one must not see them.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Runs what the activity posted while starting up.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The page shown, once its listing is on screen. */
	static StorageFragment page(MainActivity activity) {
		// Right after setup the current page may not be added yet or may have no list view.
		waitFor("the page", () -> activity.currentPage().isAdded() && activity.currentPage().listView != null);
		return activity.currentPage();
	}

	static int position(StorageFragment page, String name) {
		// Matches item ids exactly and returns -1 when the name is not listed; tap and longPress
		// do not check for -1.
		for (int i = 0; i < page.items.size(); i++)
			if (page.items.get(i).id.equals(name))
				return i;
		return -1;
	}

	static void tap(StorageFragment page, String name) {
		int position = position(page, name);
		ListView list = page.getListView();
		// The row view is built through the adapter, so the click carries a real view as a tap
		// would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static void longPress(StorageFragment page, String name) {
		int position = position(page, name);
		ListView list = page.getListView();
		// The long-click listener is called directly, with no row view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** The contextual action bar a long press started. */
	static android.support.v7.view.ActionMode actionMode(StorageFragment page) throws Exception {
		// Reaches through the private contextMenuHelper to its actionMode field. That is null
		// until a long press has started the mode, and actionBar then throws NullPointerException.
		java.lang.reflect.Field helper = StorageFragment.class.getDeclaredField("contextMenuHelper");
		helper.setAccessible(true);
		Object adapter = helper.get(page);
		java.lang.reflect.Field mode = adapter.getClass().getDeclaredField("actionMode");
		mode.setAccessible(true);
		return (android.support.v7.view.ActionMode) mode.get(adapter);
	}

	static void actionBar(StorageFragment page, int item) throws Exception {
		// Runs the menu item's handler as if it had been picked, with no flags.
		actionMode(page).getMenu().performIdentifierAction(item, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the latest dialog's text field and presses its positive button. */
	static void answer(String text) {
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// With null nothing is typed, for dialogs that only need OK.
		if (text != null)
			((android.widget.EditText) dialog.findViewById(R.id.edittext_input)).setText(text);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static android.app.AlertDialog latestDialog() {
		// ProgressDialog is an AlertDialog, so the progress dialog passes this cast too; any other
		// dialog type throws ClassCastException.
		return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	static String message(android.app.AlertDialog dialog) {
		// Reads the standard message view that AlertDialog fills.
		return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Taps the preference with this key among the rows of a settings screen. */
	static void tapPreference(android.preference.PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		// Idles first so the preference rows are in the adapter before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// Scans the rows for the preference whose key matches; no match fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof android.preference.Preference && key.equals(((android.preference.Preference) row).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no row " + key + " on screen");
	}

	/** Taps a text preference, types into its dialog and presses OK. */
	static void typeInto(android.preference.PreferenceActivity screen, String key, String text) {
		tapPreference(screen, key);
		// The tap has opened the preference's dialog; the text is set there and OK pressed.
		android.preference.EditTextPreference field = (android.preference.EditTextPreference) screen.findPreference(key);
		field.getEditText().setText(text);
		((android.app.AlertDialog) field.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void wifiOn() {
		wifi(android.net.NetworkInfo.DetailedState.CONNECTED);
	}

	static void wifiOff() {
		wifi(android.net.NetworkInfo.DetailedState.DISCONNECTED);
	}

	/**
	 * The wifi state is set with subtype 0 and marked available; it counts as connected only for
	 * CONNECTED.
	 */
	private static void wifi(android.net.NetworkInfo.DetailedState state) {
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				state, android.net.ConnectivityManager.TYPE_WIFI, 0, true, state == android.net.NetworkInfo.DetailedState.CONNECTED));
	}

	/** Announces a drive served on port to the launcher, taps its row and waits for the drive's page. */
	static StorageFragment openDrive(LauncherActivity launcher, String uid, int port) throws IOException {
		// The launcher hears an announcement for this uid and address on port as it would from the
		// network.
		launcher.handlePacket(nextdrive.DriveStandIn.announcement(uid, "Office", "127.0.0.1:" + port, 0));
		// The drive's row is taken to be the second to last of launcher.storages, just before the
		// last.
		return page(openFromLauncher(launcher, launcher.storages.size() - 2).get());
	}

	/** Picks a row on the storage chooser that a copy or move opened, and returns the destination page. */
	static StorageFragment chooseDestination(MainActivity main, int row) {
		// The copy or move started the chooser for a result, so its intent is read from that
		// queue.
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		IntermediaryActivity intermediary = Robolectric.buildActivity(IntermediaryActivity.class, chooser).setup().get();
		((StickyListHeadersListView) intermediary.findViewById(R.id.storage_list)).getWrappedList().performItemClick(null, row, row);
		// The destination pane is started from the chooser for a result, and page waits for its
		// listing.
		return page(open(PasteActivity.class, shadowOf(intermediary).getNextStartedActivityForResult().intent).get());
	}

	static void paste(StorageFragment destination) {
		// A destination page lives in a PasteActivity, so its activity is cast to one.
		paste((PasteActivity) destination.getActivity());
	}

	/** Copy or move (the action bar item) of the checked items: the storage chooser opens. */
	static IntermediaryActivity chooser(MainActivity main, StorageFragment page, int item) throws Exception {
		actionBar(page, item);
		// Copy and move start the storage chooser for a result.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(IntermediaryActivity.class, intent).setup().get();
	}

	/** Taps the phone in the chooser; the destination pane opens there and goes into folder. */
	static PasteActivity destination(IntermediaryActivity chooser, String folder) {
		StickyListHeadersListView list = (StickyListHeadersListView) chooser.findViewById(R.id.storage_list);
		// Row 0 of the chooser is the phone.
		list.getWrappedList().performItemClick(null, 0, 0);
		PasteActivity paste = open(PasteActivity.class, shadowOf(chooser).getNextStartedActivityForResult().intent).get();
		StorageFragment pane = page(paste);
		waitFor("the destination listing", () -> position(pane, folder) >= 0);
		tap(pane, folder);
		// Waiting for the path and the scanning layout to go means the folder's own listing is
		// ready; position alone could match the old one.
		waitFor("the folder", () -> pane.currentPath.endsWith("/" + folder) && pane.scanningLayout.getVisibility() == android.view.View.GONE);
		return paste;
	}

	static void paste(PasteActivity paste) {
		// A RoboMenuItem with the paste id stands in for choosing the menu item.
		paste.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_paste));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Backs out of the destination pane; its result goes to the chooser and from there to the main screen. */
	static void backToMain(MainActivity main, IntermediaryActivity chooser, PasteActivity paste) {
		// A press inside a folder goes up one level (a test shows back returning to the root), so
		// presses repeat until the activity finishes.
		while (!paste.isFinishing())
			paste.onBackPressed();
		// Results are handed on by hand: paste's result code to the chooser, then the chooser's to
		// main, each with no data.
		shadowOf(chooser).receiveResult(paste.getIntent(), shadowOf(paste).getResultCode(), null);
		shadowOf(main).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the overwrite question: overwrite or skip, for this item or (all) for the rest too. */
	static void overwrite(boolean overwrite, boolean all) {
		waitFor("the overwrite question", () -> {
			// The question comes as a delayed message, so each poll advances the clock three
			// seconds. The apply-all checkbox marks the overwrite dialog, and it must still be
			// showing.
			idleFor(3);
			return latestDialog().findViewById(R.id.checkbox_apply_all) != null && latestDialog().isShowing();
		});
		((android.widget.CheckBox) latestDialog().findViewById(R.id.checkbox_apply_all)).setChecked(all);
		latestDialog().getButton(overwrite ? android.content.DialogInterface.BUTTON_POSITIVE
				: android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The task's progress dialog shown last. */
	static android.app.ProgressDialog progress() {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		// Searched from the newest dialog down; null if no progress dialog was ever shown.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof android.app.ProgressDialog)
				return (android.app.ProgressDialog) shown.get(i);
		return null;
	}

	/**
	 * A fresh Dropbox account on a new temporary folder, as a launcher would find it: no api built
	 * yet, and the keys of an earlier sign-in stored or none.
	 */
	static File dropbox(boolean linked) throws IOException {
		// Every call gets a new temporary folder, so no test sees another's files.
		File folder = java.nio.file.Files.createTempDirectory("dropbox").toFile();
		System.setProperty("dropbox.folder", folder.getPath());
		System.clearProperty("dropbox.quota");
		// Cleared so that the next use builds the api again from the stored keys.
		com.ralvera.als.helpers.DropboxUtil.api = null;
		android.content.SharedPreferences.Editor keys = org.robolectric.RuntimeEnvironment.getApplication()
				.getSharedPreferences("dropbox", android.content.Context.MODE_PRIVATE).edit().clear();
		if (linked)
			keys.putString("ACCESS_KEY", "oauth2:").putString("ACCESS_SECRET", "token");
		// commit writes at once, so the launcher reads the keys as set here.
		keys.commit();
		return folder;
	}

	/** The row of the named storage (rows may shift: drives heard on the network come before Dropbox). */
	static int row(java.util.List storages, String name) {
		// Rows are matched by storage id, and -1 means the storage is not listed.
		for (int i = 0; i < storages.size(); i++)
			if (((StorageClass) storages.get(i)).id.equals(name))
				return i;
		return -1;
	}
}
