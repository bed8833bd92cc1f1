/*
 * Drives LauncherActivity under Robolectric to check the splash hand-off, the storage list with
 * its Storage and Cloud headers, drives discovered from network announcements, and the Phone row's
 * free-space dialog. Each test builds a fresh launcher through startLauncher, which keeps the
 * controller so closeLauncher can pause, stop and destroy it afterwards. Announcements come from
 * DriveStandIn in two ways. Some are sent over the network and awaited by polling
 * activity.storages while idling the main looper. Others are fed straight to handlePacket on the
 * test thread. The row helpers render adapter rows on demand so tests read exactly what the list
 * would show.
 */
package com.ralvera.filecopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import nextdrive.DriveStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Set only by startLauncher, so it stays null in the splash test; that is why closeLauncher
	 * checks it before tearing down.
	 */
	private ActivityController<LauncherActivity> launcher;

	@After
	public void closeLauncher() {
		if (launcher != null)
			launcher.pause().stop().destroy();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its storage list is filled
	 * before the test reads it.
	 */
	private LauncherActivity startLauncher() {
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		return launcher.get();
	}

	/**
	 * Asks the adapter for a new view with no recycled view, parented to the wrapped ListView, so
	 * a row can be inspected without being laid out on screen.
	 */
	static View row(LauncherActivity activity, int position) {
		StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.storage_list);
		return list.getAdapter().getView(position, null, list.getWrappedList());
	}

	static String rowName(LauncherActivity activity, int position) {
		return ((TextView) row(activity, position).findViewById(R.id.item_name)).getText().toString();
	}

	@Test
	public void splashOpensTheLauncherAndCloses() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper's clock by one second and runs whatever became due, so a launch
		// the splash posts with a delay gets to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void listsThePhoneUnderStorageAndDropboxUnderCloud() {
		LauncherActivity activity = startLauncher();
		StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.storage_list);
		// With no drive heard, the list holds exactly two rows: Phone at 0 and Dropbox at 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Phone", rowName(activity, 0));
		assertEquals(activity.externalStoragePath, ((TextView) row(activity, 0).findViewById(R.id.item_desc)).getText().toString());
		assertEquals("Dropbox", rowName(activity, 1));
		View header0 = ((se.emilsjolander.stickylistheaders.StickyListHeadersAdapter) list.getAdapter()).getHeaderView(0, null, list);
		View header1 = ((se.emilsjolander.stickylistheaders.StickyListHeadersAdapter) list.getAdapter()).getHeaderView(1, null, list);
		assertEquals("Storage", ((TextView) header0.findViewById(R.id.storage_type)).getText().toString());
		assertEquals("Cloud", ((TextView) header1.findViewById(R.id.storage_type)).getText().toString());
	}

	@Test
	public void aDriveAnnouncedOnTheNetworkIsListedBeforeDropbox() throws Exception {
		LauncherActivity activity = startLauncher();
		// The same packet, with lock state 1, is resent every 100 ms until a third storage appears
		// or 10 s pass. Idling the main looper each round lets the handling posted there run.
		byte[] packet = DriveStandIn.announcement("uid-1", "Living room", "127.0.0.1:8080", 1);
		long end = System.currentTimeMillis() + 10000;
		while (activity.storages.size() < 3 && System.currentTimeMillis() < end) {
			DriveStandIn.announce(packet);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, activity.storages.size());
		// Index 1 shows the drive lands between the phone and Dropbox. label holds the uid while
		// the row shows the announced name.
		StorageClass drive = (StorageClass) activity.storages.get(1);
		assertEquals(1, drive.type);
		assertEquals("uid-1", drive.label);
		assertEquals("127.0.0.1:8080", drive.description);
		assertEquals(1, drive.lockState);
		assertEquals("Living room", rowName(activity, 1));
		// Lock state 1 selects the locked drive icon, checked by the resource the ImageView's
		// drawable was built from.
		assertEquals(R.drawable.storage_icon_drive0_lock,
				shadowOf(((android.widget.ImageView) row(activity, 1).findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void twoDrivesAnnouncedBackToBackAreBothListed() throws Exception {
		LauncherActivity activity = startLauncher();
		// A first drive heard shows that discovery listens.
		for (int i = 0; i < 100 && activity.storages.size() < 3; i++) {
			DriveStandIn.announce(DriveStandIn.announcement("uid-1", "First", "127.0.0.1:8080", 0));
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Both arrive before the main thread reads either.
		DriveStandIn.announce(DriveStandIn.announcement("uid-2", "Second", "127.0.0.1:8081", 0));
		DriveStandIn.announce(DriveStandIn.announcement("uid-3", "Third", "127.0.0.1:8082", 0));
		// The half-second pause gives both datagrams time to arrive. The expected 5 is phone,
		// Dropbox and the three drives.
		Thread.sleep(500);
		UserSteps.waitFor("both drives", () -> activity.storages.size() == 5);
	}

	@Test
	public void aDriveHeardAgainIsRefreshedNotAddedTwice() throws Exception {
		LauncherActivity activity = startLauncher();
		// handlePacket runs synchronously here, with no network. The same uid twice must keep one
		// entry, giving 3 storages, holding the second packet's name and address.
		activity.handlePacket(DriveStandIn.announcement("uid-1", "Old name", "10.0.2.2:80", 0));
		activity.handlePacket(DriveStandIn.announcement("uid-1", "New name", "10.0.2.3:80", 0));
		assertEquals(3, activity.storages.size());
		assertEquals("New name", ((StorageClass) activity.storages.get(1)).id);
		assertEquals("10.0.2.3:80", ((StorageClass) activity.storages.get(1)).description);
	}

	@Test
	public void drivesNotHeardForEightSecondsAreDropped() throws Exception {
		LauncherActivity activity = startLauncher();
		activity.handlePacket(DriveStandIn.announcement("old", "Old", "10.0.2.2:80", 0));
		activity.handlePacket(DriveStandIn.announcement("new", "New", "10.0.2.3:80", 0));
		((StorageClass) activity.storages.get(1)).created = System.currentTimeMillis() - 9000;
		// Runs one check on the test thread. The idle that follows lets any list update it posted
		// to the main looper run.
		new StaleStorageCheckTask(activity).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, activity.storages.size());
		assertEquals("new", ((StorageClass) activity.storages.get(1)).label);
	}

	@Test
	public void thePhoneRowsSettingsIconShowsTheFreeSpace() {
		LauncherActivity activity = startLauncher();
		row(activity, 0).findViewById(R.id.item_settings).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Available space", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		// The message doubles as the failure text. Only its shape is checked, because the free and
		// total sizes depend on the host.
		assertTrue(message, message.startsWith("Phone: ") && message.contains(" free of "));
	}
}
