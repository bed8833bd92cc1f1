/*
 * Tests the Dropbox page against a local folder returned by dropbox(boolean), covering sign-in
 * through AuthActivity, listing, folder navigation, new folder, rename, delete, opening files,
 * audio and video, and image thumbnails. Tests that pass false are first sent to AuthActivity,
 * while those that pass true list straight away. Each test builds its own launcher through
 * startLauncher, which closeLauncher tears down only if it was set. openDropbox opens the
 * launcher's "Dropbox" row and waits for a non-empty listing, and the assertions read either the
 * folder on disk or the page's adapter rows.
 */
package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;
import com.ralvera.als.bitmapfun.ui.ImageDetailActivity;
import com.ralvera.als.helpers.DropboxUtil;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	/**
	 * Stays null until startLauncher runs, which is why closeLauncher checks it.
	 */
	private ActivityController<LauncherActivity> launcher;
	private File folder;

	@After
	public void closeLauncher() {
		if (launcher != null)
			launcher.pause().stop().destroy();
	}

	private LauncherActivity startLauncher() {
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		return launcher.get();
	}

	/** The Dropbox page opened by the launcher's row, once its first listing is on screen. */
	private StorageFragment openDropbox() {
		LauncherActivity activity = startLauncher();
		StorageFragment page = page(openFromLauncher(activity, row(activity.storages, "Dropbox")).get());
		// The wait ends only on a non-empty listing, so every caller first writes at least one
		// file into the folder.
		waitFor("the listing", () -> !page.items.isEmpty());
		return page;
	}

	/**
	 * Clicks the list wrapped inside the StickyListHeadersListView directly, with a null view and
	 * the row as both position and id.
	 */
	private static void tapRow(LauncherActivity activity, int row) {
		((se.emilsjolander.stickylistheaders.StickyListHeadersListView) activity.findViewById(R.id.storage_list))
				.getWrappedList().performItemClick(null, row, row);
	}

	/**
	 * Finds the Dropbox row's position by name in the launcher's storages, then asks
	 * LauncherTest.row for its view.
	 */
	private static android.view.View dropboxRow(LauncherActivity activity) {
		return LauncherTest.row(activity, row(activity.storages, "Dropbox"));
	}

	/**
	 * Reads the preferences file "dropbox" in mode 0 (MODE_PRIVATE), where the test looks for
	 * ACCESS_KEY and ACCESS_SECRET.
	 */
	private static SharedPreferences keys() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("dropbox", 0);
	}

	@Test
	public void theRowOrItsIconSignsInAndTheKeysAreKeptForTheNextStart() throws Exception {
		folder = dropbox(false);
		LauncherActivity activity = startLauncher();
		// While signed out, both the row's settings icon and a tap on the row start AuthActivity.
		dropboxRow(activity).findViewById(R.id.item_settings).performClick();
		assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tapRow(activity, row(activity.storages, "Dropbox"));
		Intent auth = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
		// Set up from that intent, AuthActivity finishes at once.
		assertTrue(Robolectric.buildActivity(AuthActivity.class, auth).setup().get().isFinishing());
		// After the launcher is paused and resumed, the access key and secret are found saved.
		launcher.pause().resume();
		assertEquals("oauth2:", keys().getString("ACCESS_KEY", null));
		assertNotNull(keys().getString("ACCESS_SECRET", null));

		launcher.pause().stop().destroy();
		// DropboxUtil.api is cleared so the new launcher cannot reuse the session held in memory.
		// The row then starts MainActivity directly, which shows that the saved keys alone are
		// enough to sign in.
		DropboxUtil.api = null;
		activity = startLauncher();
		tapRow(activity, row(activity.storages, "Dropbox"));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aPageSwipedToWhileSignedOutSignsInThenLists() throws Exception {
		folder = dropbox(false);
		write(new File(folder, "a.txt"), "abc");
		ActivityController<MainActivity> main = openFromLauncher(startLauncher(), 0);
		// The pager is swiped to the Dropbox page while signed out, which must start AuthActivity.
		main.get().pager.setCurrentItem(row(main.get().storages, "Dropbox"));
		idleFor(1);
		Intent auth = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
		Robolectric.buildActivity(AuthActivity.class, auth).setup();
		// After sign-in and a resume, the current page lists a.txt as its only item.
		main.pause().resume();
		StorageFragment page = main.get().currentPage();
		waitFor("the listing", () -> position(page, "a.txt") == 0);
		assertEquals("oauth2:", keys().getString("ACCESS_KEY", null));
	}

	@Test
	public void theIconOpensDropboxUnderItsFreeSpace() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "a.txt"), "abc".repeat(1000));
		// "abc" repeated 1000 times is 3000 bytes, and the quota is set to 6000. Free space is
		// therefore 6000 - 3000 = 3000, shown as "3.00 kB free of 6.00 kB".
		System.setProperty("dropbox.quota", "6000");
		LauncherActivity activity = startLauncher();
		dropboxRow(activity).findViewById(R.id.item_settings).performClick();
		// The description is checked only once MainActivity has been started for result.
		waitFor("the account", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals("3.00 kB free of 6.00 kB", ((TextView) dropboxRow(activity).findViewById(R.id.item_desc)).getText().toString());
		MainActivity main = open(MainActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).get();
		assertEquals("Dropbox", main.getTitle().toString());
		// Opened from the icon, MainActivity shows Dropbox as its only tab.
		assertEquals(1, main.tabs.length);
		StorageFragment page = page(main);
		waitFor("the listing", () -> position(page, "a.txt") == 0);
	}

	@Test
	public void listsFoldersFirstWithSizesAndDatesOpensThemAndGoesBack() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "Docs/inner.txt"), "inner");
		File a = write(new File(folder, "a.txt"), "abc");
		// The modified time is fixed so the expected row text can be built with the same date
		// pattern in the default locale and time zone, followed by " | 3 B" for the size.
		a.setLastModified(1400000000000L);
		StorageFragment page = openDropbox();
		// Folders come first: Docs is at 0, ahead of a.txt.
		assertEquals(0, position(page, "Docs"));
		assertEquals(1, position(page, "a.txt"));
		String row = ((TextView) page.getListView().getAdapter().getView(1, null, page.getListView())
				.findViewById(R.id.item_desc)).getText().toString();
		assertEquals(new SimpleDateFormat("MMM dd, yyyy, h:mm:ss aaa").format(1400000000000L) + " | 3 B", row);

		tap(page, "Docs");
		waitFor("the folder", () -> position(page, "inner.txt") == 0);
		assertEquals("/Docs", page.currentPath);
		assertEquals("/Docs", ((TextView) page.getView().findViewById(R.id.textview_desc)).getText().toString());
		// The first back press returns to "/". The second, at the root, finishes the activity.
		page.getActivity().onBackPressed();
		waitFor("the way back", () -> position(page, "a.txt") >= 0);
		assertEquals("/", page.currentPath);
		page.getActivity().onBackPressed();
		assertTrue(page.getActivity().isFinishing());
	}

	@Test
	public void theMenuMakesANewFolderButNotOneThatExists() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "a.txt"), "abc");
		StorageFragment page = openDropbox();
		page.getActivity().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
		// idleFor(0) lets the name dialog show before it is answered.
		idleFor(0);
		answer("New");
		waitFor("the new folder", () -> position(page, "New") == 0);
		assertTrue(new File(folder, "New").isDirectory());

		// Asking for the same name a second time is refused with a dialog, since New already
		// exists.
		page.getActivity().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
		idleFor(0);
		answer("New");
		waitFor("the refusal", () -> "The folder could not be created.".equals(message(latestDialog())));
	}

	@Test
	public void renameGivesTheNewNameButNotOneThatIsTaken() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "a.txt"), "abc");
		write(new File(folder, "b.txt"), "bee");
		StorageFragment page = openDropbox();
		longPress(page, "a.txt");
		actionBar(page, R.id.menu_rename);
		answer("c.txt");
		waitFor("the new name", () -> position(page, "c.txt") >= 0);
		assertEquals("abc", read(new File(folder, "c.txt")));

		longPress(page, "c.txt");
		actionBar(page, R.id.menu_rename);
		// Renaming onto the taken b.txt is refused, and b.txt keeps its content.
		answer("b.txt");
		waitFor("the refusal", () -> "The item could not be renamed.".equals(message(latestDialog())));
		assertEquals("bee", read(new File(folder, "b.txt")));
	}

	@Test
	public void deleteRemovesTheCheckedItems() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "Docs/inner.txt"), "inner");
		write(new File(folder, "a.txt"), "abc");
		write(new File(folder, "b.txt"), "bee");
		StorageFragment page = openDropbox();
		longPress(page, "Docs");
		tap(page, "a.txt");
		actionBar(page, R.id.menu_delete);
		answer(null);
		// Only b.txt is left, both in the listing and among items.
		waitFor("the deletion", () -> page.items.size() == 1 && position(page, "b.txt") == 0);
		assertFalse(new File(folder, "Docs").exists());
		assertFalse(new File(folder, "a.txt").exists());
	}

	@Test
	public void aFailedDeleteAsksWhetherToGoOn() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "a.txt"), "abc");
		write(new File(folder, "b.txt"), "bee");
		StorageFragment page = openDropbox();
		// a.txt is deleted on disk after it was listed, so deleting it through the page fails. The
		// app then asks whether to go on, and saying yes still removes b.txt.
		new File(folder, "a.txt").delete();
		longPress(page, "a.txt");
		tap(page, "b.txt");
		actionBar(page, R.id.menu_delete);
		answer(null);
		waitFor("the question", () -> {
			idleFor(3);
			return "Go on with the other items?".equals(message(latestDialog()));
		});
		answer(null);
		waitFor("the end", () -> !new File(folder, "b.txt").exists());
	}

	/** An app that views files of this type from this scheme. */
	static void viewer(String scheme, String type) throws Exception {
		// The class name includes the scheme, so the file and http viewers are separate
		// components.
		android.content.ComponentName viewer = new android.content.ComponentName("com.example.viewer", "Viewer" + scheme);
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		filter.addDataType(type);
		// Through ShadowPackageManager, the component gets an ACTION_VIEW filter in the DEFAULT
		// category for the scheme and MIME type, so the app's view intent resolves to it.
		// addActivityIfNotPresent keeps a repeated call from adding the activity twice.
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(viewer);
		pm.addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void aFileIsFetchedAndOpensWithAnotherAppOrSaysWhyNot() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "a.txt"), "abc");
		write(new File(folder, "b.txt"), "bee");
		StorageFragment page = openDropbox();
		tap(page, "a.txt");
		// With no viewer registered yet, the tap only shows a toast.
		assertEquals("No app opens this file.", ShadowToast.getTextOfLatestToast());

		viewer("file", "text/plain");
		tap(page, "a.txt");
		waitFor("the viewer", () -> shadowOf(page.getActivity()).peekNextStartedActivity() != null);
		Intent view = shadowOf(page.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The viewer is handed a file whose content is a.txt's "abc".
		assertEquals("abc", read(new File(view.getData().getPath())));

		new File(folder, "b.txt").delete();
		// b.txt is deleted after listing, so its fetch fails and shows the "could not be read"
		// dialog.
		tap(page, "b.txt");
		waitFor("the error", () -> latestDialog() != null && message(latestDialog()).equals("b.txt could not be read."));
	}

	@Test
	public void aVideoOpensByItsLink() throws Exception {
		folder = dropbox(true);
		File video = write(new File(folder, "v.mp4"), "video");
		StorageFragment page = openDropbox();
		viewer("http", "video/mp4");
		tap(page, "v.mp4");
		waitFor("the player", () -> shadowOf(page.getActivity()).peekNextStartedActivity() != null);
		Intent view = shadowOf(page.getActivity()).getNextStartedActivity();
		assertEquals("video/mp4", view.getType());
		// The player intent carries video/mp4 and, as data, the file URI of v.mp4 itself.
		assertEquals(Uri.fromFile(video), view.getData());
	}

	@Test
	public void audioPlaysTheFolderFromTheTappedSong() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "1.mp3"), "one");
		File two = write(new File(folder, "2.mp3"), "two");
		StorageFragment page = openDropbox();
		// The media info provider returns an empty MediaInfo for every source, so
		// ShadowMediaPlayer accepts the data source. The create listener stores the shadow in a
		// one-element array because a lambda cannot assign a local variable.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		tap(page, "2.mp3");
		waitFor("the song", () -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
		// The player is started on 2.mp3, the song that was tapped.
		assertEquals(DataSource.toDataSource(Uri.fromFile(two).toString()), player[0].getDataSource());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagesOpenInTheViewerAndListWithThumbnails() throws Exception {
		folder = dropbox(true);
		image(new File(folder, "p.png"), 128, 64);
		image(new File(folder, "q.png"), 32, 32);
		StorageFragment page = openDropbox();
		// Building row 0's view starts the thumbnail for p.png. The test then waits for that
		// item's locked flag before reading its icon.
		page.getListView().getAdapter().getView(0, null, page.getListView());
		waitFor("the thumbnail", () -> page.items.get(0).locked);
		Bitmap thumb = ((BitmapDrawable) page.items.get(0).icon).getBitmap();
		// The 128x64 image yields a 64x32 thumbnail, half of each side.
		assertEquals(64, thumb.getWidth());
		assertEquals(32, thumb.getHeight());

		tap(page, "q.png");
		Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), intent.getComponent().getClassName());
		ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager);
		// The viewer starts on page 1, which is q.png, the second image in the listing.
		assertEquals(1, pager.getCurrentItem());
		// The pager's children are scanned for a loaded 32-pixel-wide bitmap, which only q.png
		// has.
		waitFor("the image", () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				ImageView view = (ImageView) pager.getChildAt(i);
				if (view.getDrawable() != null && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 32)
					return true;
			}
			return false;
		});
	}

	private static void image(File file, int width, int height) throws Exception {
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		// Writes a blank ARGB_8888 bitmap of the given size as a PNG at quality 100.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void aFileThatCannotBeReadIsNotAlsoCalledUnsupported() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "b.txt"), "bee");
		StorageFragment page = openDropbox();
		viewer("file", "text/plain");
		new File(folder, "b.txt").delete();
		// Toasts are reset so the count at the end covers this tap only.
		ShadowToast.reset();
		tap(page, "b.txt");
		waitFor("the error", () -> latestDialog() != null && message(latestDialog()).equals("b.txt could not be read."));
		// The test waits for the progress dialog to close so that a toast shown at the task's end
		// would still be counted.
		waitFor("the task's end", () -> !progress().isShowing());
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
