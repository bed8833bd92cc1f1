/*
 * Runs the drive browser end to end under Robolectric against a local drive server that serves a
 * temporary folder. Each test starts with Docs/inner.txt and b.txt on the drive, Wi-Fi on and a
 * launcher, then opens the drive through UserSteps.openDrive and waits for its listing before
 * acting. Results are checked in the page's items and current path and also directly in the
 * drive's folder, and started intents are read from the activity's shadow.
 */
package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ralvera.als.bitmapfun.ui.ImageDetailActivity;
import com.ralvera.als.bitmapfun.ui.ImageItem;

import java.io.File;
import java.util.ArrayList;

import nextdrive.DriveStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Root folder served as the drive; tests add files to it and check their changes there.
	 */
	private File drive;
	/**
	 * Port of the running server, replaced when a test restarts it with a password.
	 */
	private int port;
	private ActivityController<LauncherActivity> launcher;

	@Before
	public void startTheDrive() throws Exception {
		drive = temp.newFolder("drive");
		write(new File(drive, "Docs/inner.txt"), "inner");
		write(new File(drive, "b.txt"), "bee");
		// No password is set here, so the listing loads without a question.
		port = DriveStandIn.start(drive, null);
		wifiOn();
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
	}

	@After
	public void stopTheDrive() {
		launcher.pause().stop().destroy();
		DriveStandIn.stop();
	}

	private StorageFragment openDrive() throws Exception {
		StorageFragment page = UserSteps.openDrive(launcher.get(), "nd-1", port);
		// b.txt appearing marks the root listing as loaded.
		waitFor("the listing", () -> position(page, "b.txt") >= 0);
		return page;
	}

	@Test
	public void listsTheDriveOpensFoldersAndGoesBackUp() throws Exception {
		StorageFragment page = openDrive();
		// Folders are listed before files.
		assertTrue(position(page, "Docs") < position(page, "b.txt"));
		tap(page, "Docs");
		waitFor("the folder", () -> position(page, "inner.txt") == 0);
		assertEquals("/Docs/", page.currentPath);
		// Back from a folder returns to the parent and lists it again.
		page.getActivity().onBackPressed();
		waitFor("the way back", () -> position(page, "b.txt") >= 0);
		assertEquals("/", page.currentPath);
	}

	@Test
	public void aDriveThatFailsTheAuthenticityCheckIsClosed() throws Exception {
		MainActivity main = (MainActivity) openDrive().getActivity();
		// This drive fails the app's check, so the main screen finishes with result code -99;
		// passing that code to the launcher produces the toast.
		waitFor("the check", main::isFinishing);
		assertEquals(-99, shadowOf(main).getResultCode());
		shadowOf(launcher.get()).receiveResult(main.getIntent(), -99, null);
		assertEquals("This drive could not be verified.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDriveWithAPasswordAsksForItAndListsWithIt() throws Exception {
		// The server is restarted with a password, which gives a new port that openDrive must use.
		DriveStandIn.stop();
		port = DriveStandIn.start(drive, "secret");
		StorageFragment page = UserSteps.openDrive(launcher.get(), "nd-1", port);
		waitFor("the question", () -> latestDialog() != null && latestDialog().isShowing());
		assertEquals("Password of the drive", shadowOf(latestDialog()).getTitle().toString());
		answer("secret");
		waitFor("the listing", () -> position(page, "b.txt") >= 0);
		// The asserted value is what the app stores under the drive's label once the answer is
		// accepted.
		assertEquals("c2VjcmV0", PreferenceManager.getDefaultSharedPreferences(page.getActivity()).getString("nd-1", null));
	}

	@Test
	public void withoutWifiTheDriveCannotBeReached() throws Exception {
		// With the server stopped and Wi-Fi off, opening the drive only shows a toast and the page
		// stays empty.
		DriveStandIn.stop();
		wifiOff();
		StorageFragment page = UserSteps.openDrive(launcher.get(), "nd-1", port);
		waitFor("the toast", () -> "Wi-Fi is not connected.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, page.items.size());
	}

	@Test
	public void theMenuMakesANewFolderOnTheDrive() throws Exception {
		StorageFragment page = openDrive();
		page.getActivity().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
		// Idling the main looper lets the name dialog appear before it is answered.
		shadowOf(Looper.getMainLooper()).idle();
		answer("New");
		waitFor("the new folder", () -> position(page, "New") >= 0);
		assertTrue(new File(drive, "New").isDirectory());
	}

	@Test
	public void renameRenamesOnTheDriveOrSaysWhyNot() throws Exception {
		StorageFragment page = openDrive();
		longPress(page, "b.txt");
		actionBar(page, R.id.menu_rename);
		// Docs already exists, so the first rename is refused with a message; the second rename
		// keeps the file's content under the new name.
		answer("Docs");
		waitFor("the refusal", () -> latestDialog() != null && "The item could not be renamed.".equals(message(latestDialog())));
		longPress(page, "b.txt");
		actionBar(page, R.id.menu_rename);
		answer("c.txt");
		waitFor("the new name", () -> position(page, "c.txt") >= 0);
		assertEquals("bee", read(new File(drive, "c.txt")));
	}

	@Test
	public void deleteRemovesFilesAndFoldersFromTheDrive() throws Exception {
		StorageFragment page = openDrive();
		// A long press starts the selection with b.txt; the tap then adds Docs, so one delete
		// removes both.
		longPress(page, "b.txt");
		tap(page, "Docs");
		actionBar(page, R.id.menu_delete);
		// The confirmation is answered without typing any text.
		answer(null);
		waitFor("the deletion", () -> position(page, "b.txt") < 0 && position(page, "Docs") < 0);
		assertFalse(new File(drive, "b.txt").exists());
		assertFalse(new File(drive, "Docs").exists());
	}

	@Test
	public void aFileIsFetchedAndOpenedWithAnotherApp() throws Exception {
		StorageFragment page = openDrive();
		// Registering a viewer for file URIs of type text/plain gives the view intent an app to go
		// to.
		anAppViews("file", "text/plain");
		tap(page, "b.txt");
		waitFor("the viewer", () -> shadowOf(page.getActivity()).peekNextStartedActivity() != null);
		Intent view = shadowOf(page.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The file is fetched to a local copy first, and the view intent points at that copy.
		assertEquals("bee", read(new File(view.getData().getPath())));

		// Deleting the file on the drive makes the next fetch fail; toasts are reset so the final
		// count shows that the failure is reported only through the dialog.
		new File(drive, "b.txt").delete();
		ShadowToast.reset();
		tap(page, "b.txt");
		waitFor("the error", () -> latestDialog() != null && message(latestDialog()).equals("b.txt could not be read."));
		// Waiting for the progress dialog to close makes sure the task has ended before the toast
		// count is read.
		waitFor("the task's end", () -> !progress().isShowing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aVideoIsSharedByItsLink() throws Exception {
		write(new File(drive, "v.mp4"), "video");
		StorageFragment page = openDrive();
		anAppViews("http", "video/mp4");
		tap(page, "v.mp4");
		// The intent is read right after the tap, so it starts without waiting for a download; the
		// URL streams the file and carries userid as the user name.
		Intent view = shadowOf(page.getActivity()).getNextStartedActivity();
		assertEquals("http://userid:@127.0.0.1:" + port + "/files/v.mp4", view.getDataString());
	}

	private void anAppViews(String scheme, String type) {
		android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
		app.activityInfo = new android.content.pm.ActivityInfo();
		app.activityInfo.packageName = "viewer";
		app.activityInfo.name = "viewer.View";
		// Registers a viewer app for ACTION_VIEW with a URI of the given scheme and this MIME
		// type.
		shadowOf(launcher.get().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(scheme + ":"), type), app);
	}

	@Test
	public void imagesOpenInTheViewerFromTheDrive() throws Exception {
		picture(new File(drive, "a.jpg"));
		picture(new File(drive, "z.jpg"));
		StorageFragment page = openDrive();
		tap(page, "z.jpg");
		Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
		// Images open in their listed order, so z.jpg, the second picture, starts the viewer at
		// index 1.
		assertEquals(1, intent.getIntExtra("startIndex", -1));
		// Building the viewer from the intent makes it fetch the chosen picture into its cache
		// path.
		ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		// The images extra holds a list whose first element is itself the list of image items.
		ImageItem shown = (ImageItem) ((ArrayList) intent.getExtras().getParcelableArrayList("images").get(0)).get(1);
		assertEquals("http://127.0.0.1:" + port + "/files/z.jpg", shown.url);
		// The cached file is complete once its size equals the original's.
		waitFor("the picture", () -> new File(shown.cachePath).length() == new File(drive, "z.jpg").length());
	}

	@Test
	public void audioPlaysFromTheDrive() throws Exception {
		write(new File(drive, "song.mp3"), "la");
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The create listener captures the player's shadow; the media info provider gives every
		// source default info so the player can be prepared.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		StorageFragment page = openDrive();
		tap(page, "song.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		// Audio plays straight from the drive's URL, not from a downloaded copy.
		assertEquals(DataSource.toDataSource("http://127.0.0.1:" + port + "/files/song.mp3"), player[0].getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
	}

	@Test
	public void imagesShowThumbnailsMadeByTheDrive() throws Exception {
		picture(new File(drive, "a.jpg"));
		StorageFragment page = openDrive();
		ListView list = page.getListView();
		// Building the row view is what starts the thumbnail request.
		list.getAdapter().getView(position(page, "a.jpg"), null, list);
		// The file type's icon is a bitmap too, 48 wide; the drive's thumbnail is 160 wide.
		waitFor("the thumbnail", () -> page.items.get(position(page, "a.jpg")).icon instanceof BitmapDrawable
				&& ((BitmapDrawable) page.items.get(position(page, "a.jpg")).icon).getBitmap().getWidth() == 160);
	}

	static void picture(File file) throws Exception {
		// Writes a 320 by 200 RGB JPEG through desktop ImageIO, which the host JVM provides.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(320, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	@Test
	public void aRowReusedWhileItsThumbnailLoadsKeepsItsOwnIcon() throws Exception {
		// Forty text files push a.jpg beyond the visible rows, as the next assertion checks.
		for (int i = 10; i < 50; i++)
			write(new File(drive, i + ".txt"), "x");
		picture(new File(drive, "a.jpg"));
		StorageFragment page = openDrive();
		ListView list = page.getListView();
		assertTrue(list.getLastVisiblePosition() < position(page, "a.jpg"));
		// The row made for a.jpg starts its thumbnail and is then reused for b.txt before the
		// thumbnail arrives.
		android.view.View row = list.getAdapter().getView(position(page, "a.jpg"), null, list);
		list.getAdapter().getView(position(page, "b.txt"), row, list);
		// Scrolling to a.jpg and laying the list out again gives a.jpg a row of its own to receive
		// the thumbnail.
		list.setSelection(position(page, "a.jpg"));
		list.measure(android.view.View.MeasureSpec.makeMeasureSpec(list.getWidth(), android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(list.getHeight(), android.view.View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		waitFor("the thumbnail", () -> page.items.get(position(page, "a.jpg")).icon instanceof BitmapDrawable
				&& ((BitmapDrawable) page.items.get(position(page, "a.jpg")).icon).getBitmap().getWidth() == 160);
		// The reused row must still show b.txt's icon, not the thumbnail that arrived for a.jpg.
		assertEquals(page.items.get(position(page, "b.txt")).icon,
				((android.widget.ImageView) row.findViewById(R.id.item_icon)).getDrawable());
	}
}
