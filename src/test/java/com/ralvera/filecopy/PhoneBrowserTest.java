/*
 * Checks browsing the phone storage in MainActivity: ordering and row text, opening folders and
 * going back, creating, renaming and deleting items, and opening files with other apps. It also
 * covers the selection action mode, the page's pausable message handler, and the list of roots
 * shown when more than one storage folder exists. Setup matches the archive tests: two files are
 * written before the launcher starts, the phone row is opened, and the listing is awaited. Results
 * of file work appear asynchronously, so most steps wait on the listing with waitFor before
 * asserting.
 */
package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneBrowserTest {
	private ActivityController<LauncherActivity> launcher;
	private MainActivity main;
	private StorageFragment page;

	@Before
	public void openThePhone() throws Exception {
		write(new File(phone(), "Docs/inner.txt"), "inner");
		write(new File(phone(), "b.txt"), "bee");
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		main = openFromLauncher(launcher.get(), 0).get();
		page = page(main);
		waitFor("the listing", () -> position(page, "b.txt") >= 0);
	}

	@After
	public void closeLauncher() {
		launcher.pause().stop().destroy();
	}

	@Test
	public void theTappedStoragesPageIsShown() {
		// Opening row 0 shows pager page 0 as a FileBrowserFragment titled Phone.
		assertEquals(0, main.pager.getCurrentItem());
		assertTrue(page instanceof FileBrowserFragment);
		assertEquals("Phone", main.getTitle().toString());
	}

	@Test
	public void listsFoldersFirstOpensThemAndGoesBackUp() {
		// Folders sort before files, and the header shows the folder's path.
		assertTrue(position(page, "Docs") < position(page, "b.txt"));
		assertEquals(phone().getPath(), ((TextView) page.getView().findViewById(R.id.textview_desc)).getText().toString());
		String row = ((TextView) page.getListView().getAdapter().getView(position(page, "b.txt"), null, page.getListView())
				.findViewById(R.id.item_desc)).getText().toString();
		// The three bytes of "bee" appear at the end of the row description as " | 3 B".
		assertTrue(row, row.endsWith(" | 3 B"));

		tap(page, "Docs");
		// Docs holds only inner.txt, so that file must be at position 0.
		waitFor("the folder", () -> position(page, "inner.txt") == 0);
		assertEquals(new File(phone(), "Docs").getPath(), page.currentPath);

		// Back first goes up one folder. A second back at the phone root finishes the activity
		// instead.
		main.onBackPressed();
		waitFor("the way back", () -> position(page, "b.txt") >= 0);
		assertEquals(phone().getPath(), page.currentPath);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void theMenuMakesANewFolderAndRefusesAnEmptyName() {
		// The menu item is fed directly, and idling lets the name dialog appear before it is
		// answered.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
		shadowOf(Looper.getMainLooper()).idle();
		answer("New");
		waitFor("the new folder", () -> position(page, "New") >= 0);
		assertTrue(new File(phone(), "New").isDirectory());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
		shadowOf(Looper.getMainLooper()).idle();
		// An empty name ends in an error dialog rather than a folder.
		answer("");
		assertEquals("The folder could not be created.", message(latestDialog()));
	}

	@Test
	public void renameKeepsTheExtensionAndRefusesAnEmptyName() throws Exception {
		longPress(page, "b.txt");
		actionBar(page, R.id.menu_rename);
		// The rename dialog starts with the full name, extension included.
		assertEquals("b.txt", ((TextView) latestDialog().findViewById(R.id.edittext_input)).getText().toString());
		answer("c.txt");
		waitFor("the new name", () -> position(page, "c.txt") >= 0);
		assertEquals("bee", read(new File(phone(), "c.txt")));

		// With the extension hidden, an empty name is refused, not taken for the bare extension.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("rename_file_ext", false).commit();
		longPress(page, "c.txt");
		actionBar(page, R.id.menu_rename);
		answer("");
		assertEquals("The item could not be renamed.", message(latestDialog()));
		assertTrue(new File(phone(), "c.txt").exists());
	}

	@Test
	public void deleteRemovesTheCheckedItemsAfterConfirming() throws Exception {
		longPress(page, "b.txt");
		tap(page, "Docs");
		actionBar(page, R.id.menu_delete);
		// The confirmation counts both checked items, the file and the folder.
		assertEquals("Delete 2 item(s)?", message(latestDialog()));
		answer(null);
		waitFor("the deletion", () -> position(page, "b.txt") < 0 && position(page, "Docs") < 0);
		assertFalse(new File(phone(), "b.txt").exists());
		assertFalse(new File(phone(), "Docs").exists());
	}

	@Test
	public void aFailedDeleteAsksWhetherToGoOn() throws Exception {
		// Deleted before the delete runs, so the row is listed but the delete fails and asks
		// whether to continue.
		new File(phone(), "b.txt").delete();
		longPress(page, "b.txt");
		actionBar(page, R.id.menu_delete);
		answer(null);
		waitFor("the question", () -> {
			idleFor(3);
			return "Go on with the other items?".equals(message(latestDialog()));
		});
		assertEquals("Delete failed", shadowOf(latestDialog()).getTitle().toString());
		answer(null);
		// The run is over when no message 0 is pending, and the row stays listed.
		waitFor("the end", () -> !page.messageHandler.hasMessages(0) && position(page, "b.txt") >= 0);
	}

	@Test
	public void aFileOpensWithAnotherAppOrSaysWhyNot() {
		tap(page, "b.txt");
		// The first tap starts ACTION_VIEW with the MIME type taken from .txt and the file's path.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(new File(phone(), "b.txt").getPath(), view.getData().getPath());

		// checkActivities(true) makes Robolectric refuse intents no activity resolves, so the
		// second tap ends in the no-app toast.
		shadowOf(main.getApplication()).checkActivities(true);
		tap(page, "b.txt");
		assertEquals("No app opens this file.", ShadowToast.getTextOfLatestToast());

		// A missing file gives a different toast from a file with no app to open it.
		new File(phone(), "b.txt").delete();
		tap(page, "b.txt");
		assertEquals("The file cannot be accessed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theActionBarCountsTheSelectionAndHidesRenameForMore() throws Exception {
		longPress(page, "b.txt");
		assertTrue(page.getListView().isItemChecked(position(page, "b.txt")));
		// The action mode's title is the count of checked items.
		assertEquals("1", actionMode(page).getTitle().toString());
		Menu menu = actionMode(page).getMenu();
		assertTrue(menu.findItem(R.id.menu_rename).isVisible());
		assertTrue(menu.findItem(R.id.menu_lock).isVisible());
		assertFalse(menu.findItem(R.id.menu_unlock).isVisible());

		tap(page, "Docs");
		assertEquals("2", actionMode(page).getTitle().toString());
		// With two items checked, rename and lock are hidden.
		assertFalse(actionMode(page).getMenu().findItem(R.id.menu_rename).isVisible());
		assertFalse(actionMode(page).getMenu().findItem(R.id.menu_lock).isVisible());

		// Unchecking both items ends the action mode and clears the checks.
		tap(page, "Docs");
		tap(page, "b.txt");
		assertNull(actionMode(page));
		assertEquals(0, page.getListView().getCheckedItemCount());
	}

	@Test
	public void promptsWaitWhileTheScreenIsPaused() {
		// While paused, the handler holds a message with what 1 and arg1 1, so no toast shows.
		// resumeAndFlush delivers it, and it then shows the no-app text.
		page.messageHandler.pause();
		android.os.Message msg = page.messageHandler.obtainMessage(1, 1, 0);
		page.messageHandler.sendMessage(msg);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		page.messageHandler.resumeAndFlush();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No app opens this file.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withSeveralRootsTheRootsAreListedAndStayOnRefresh() {
		File phone = phone();
		File card = new File(phone.getParentFile(), "card");
		card.mkdirs();
		// A second folder becomes the external storage directory, so a newly opened MainActivity
		// lists two roots with no current path, the card first.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		MainActivity second = openFromLauncher(launcher.get(), 0).get();
		StorageFragment roots = page(second);
		waitFor("the roots", () -> roots.items.size() == 2);
		assertNull(roots.currentPath);
		assertEquals(card.getPath(), roots.items.get(0).description);

		tap(roots, roots.items.get(1).id);
		// currentPath is set before the listing ends: back is pressed only once it has shown
		waitFor("the second root", () -> phone.getPath().equals(roots.currentPath)
				&& roots.scanningLayout.getVisibility() == android.view.View.GONE);
		// Back from inside a root returns to the roots list rather than finishing. Refreshing
		// there keeps both roots listed.
		second.onBackPressed();
		waitFor("the roots again", () -> roots.currentPath == null && roots.items.size() == 2);
		roots.refreshPath();
		waitFor("the roots listed again", () -> roots.items.size() == 2);
		assertFalse(second.isFinishing());
	}
}
