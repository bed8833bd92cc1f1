package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveTransferTest {
	/**
	 * TemporaryFolder gives every test its own root, so the folders made in startTheDrive, and the
	 * second drive in movesToASecondDrive, never carry over between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File drive;
	private int port;
	private ActivityController<LauncherActivity> launcher;

	@Before
	public void startTheDrive() throws Exception {
		drive = temp.newFolder("drive");
		// The seeded contents are the drive's Docs/inner.txt and b.txt and the phone's Pics/x.txt
		// and p.txt. Tests use a length of 3 ("bee" or "pea") as the sign that a copied file holds
		// its full content.
		write(new File(drive, "Docs/inner.txt"), "inner");
		write(new File(drive, "b.txt"), "bee");
		write(new File(phone(), "Pics/x.txt"), "ex");
		write(new File(phone(), "p.txt"), "pea");
		// The drive is started before the launcher is built, so the port is known whenever a test
		// opens or announces it.
		port = DriveStandIn.start(drive, null);
		wifiOn();
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
	}

	@After
	public void stopTheDrive() {
		launcher.pause().stop().destroy();
		DriveStandIn.stop();
	}

	/** Opens the drive, checks the named items and picks the destination row for the action bar's item. */
	private StorageFragment fromTheDrive(int action, int row, String... names) throws Exception {
		// The drive is opened as "nd-1", the same id that fromThePhone announces. Waiting for
		// b.txt from the drive's root means the first listing has arrived before any item is
		// pressed.
		StorageFragment page = openDrive(launcher.get(), "nd-1", port);
		waitFor("the listing", () -> position(page, "b.txt") >= 0);
		return pick(page, action, row, names);
	}

	private StorageFragment fromThePhone(int action, String... names) throws Exception {
		// The phone-side tests announce the drive through a packet (id "nd-1", name "Office",
		// loopback address and port) so that it is listed as a storage. Row 1 of the chooser is
		// then the drive, as the copies landing in the drive folder show.
		launcher.get().handlePacket(DriveStandIn.announcement("nd-1", "Office", "127.0.0.1:" + port, 0));
		// Launcher row 0 opens the page that lists the phone's p.txt.
		StorageFragment page = page(openFromLauncher(launcher.get(), 0).get());
		waitFor("the listing", () -> position(page, "p.txt") >= 0);
		StorageFragment destination = pick(page, action, 1, names);
		// The destination page is returned only after the drive's root listing shows b.txt, so
		// callers can paste straight away.
		waitFor("the drive's listing", () -> position(destination, "b.txt") >= 0);
		return destination;
	}

	/**
	 * The first name is long-pressed to start the selection, and each further name is tapped to
	 * add it. An empty names array fails at names[0]. action is the action-bar item id (copy or
	 * move), and row is the chooser row taken as the destination.
	 */
	private StorageFragment pick(StorageFragment page, int action, int row, String... names) throws Exception {
		longPress(page, names[0]);
		for (int i = 1; i < names.length; i++)
			tap(page, names[i]);
		actionBar(page, action);
		// The cast assumes the source page sits in a MainActivity, which is what both openDrive
		// and openFromLauncher give here.
		return chooseDestination((MainActivity) page.getActivity(), row);
	}

	@Test
	public void copiesFromTheDriveToThePhone() throws Exception {
		// Row 0 of the chooser is the phone in this test, since the copy is checked under phone().
		StorageFragment phone = fromTheDrive(R.id.menu_copy, 0, "Docs", "b.txt");
		waitFor("the phone's listing", () -> position(phone, "p.txt") >= 0);
		paste(phone);
		// Both conditions are needed: the folder's file must exist, and b.txt must be 3 bytes
		// long, which is all of "bee".
		waitFor("the copy", () -> new File(phone(), "Docs/inner.txt").exists() && new File(phone(), "b.txt").length() == 3);
		assertEquals("inner", read(new File(phone(), "Docs/inner.txt")));
		// The source stays on the drive after a copy.
		assertEquals("bee", read(new File(drive, "b.txt")));
	}

	@Test
	public void copiesFromThePhoneToTheDrive() throws Exception {
		StorageFragment destination = fromThePhone(R.id.menu_copy, "Pics", "p.txt");
		paste(destination);
		waitFor("the copy", () -> new File(drive, "Pics/x.txt").exists() && new File(drive, "p.txt").length() == 3);
		assertEquals("ex", read(new File(drive, "Pics/x.txt")));
		assertTrue(new File(phone(), "p.txt").exists());
	}

	@Test
	public void copiesIntoAnotherFolderOfTheDriveButNotIntoItself() throws Exception {
		new File(drive, "Other").mkdir();
		// Other is created before the listing, so it appears in the destination, and row 1 picks
		// the drive itself.
		StorageFragment destination = fromTheDrive(R.id.menu_copy, 1, "Docs", "b.txt");
		waitFor("the drive's listing", () -> position(destination, "Other") >= 0);
		// Docs is one of the items being copied, so opening it as the destination is refused with
		// a toast. The test then enters Other instead.
		tap(destination, "Docs");
		assertEquals("A folder cannot go into itself.", ShadowToast.getTextOfLatestToast());
		tap(destination, "Other");
		// scanningLayout turning GONE is taken as the end of Other's listing.
		waitFor("the folder", () -> destination.scanningLayout.getVisibility() == View.GONE);
		paste(destination);
		waitFor("the copy", () -> new File(drive, "Other/Docs/inner.txt").exists() && new File(drive, "Other/b.txt").length() == 3);
		assertEquals("bee", read(new File(drive, "b.txt")));
	}

	@Test
	public void movesFromTheDriveToThePhone() throws Exception {
		StorageFragment phone = fromTheDrive(R.id.menu_move, 0, "Docs", "b.txt");
		waitFor("the phone's listing", () -> position(phone, "p.txt") >= 0);
		paste(phone);
		// A move counts as done only when both sources have gone from the drive.
		waitFor("the move", () -> !new File(drive, "Docs").exists() && !new File(drive, "b.txt").exists());
		assertEquals("inner", read(new File(phone(), "Docs/inner.txt")));
		assertEquals("bee", read(new File(phone(), "b.txt")));
	}

	@Test
	public void aFolderGoneBeforeTheMoveIsReportedAndTheRestMoved() throws Exception {
		StorageFragment phone = fromTheDrive(R.id.menu_move, 0, "Docs", "b.txt");
		waitFor("the phone's listing", () -> position(phone, "p.txt") >= 0);
		// Docs is removed after it was selected but before the paste, so the move meets a missing
		// folder. The expected outcome is a dialog titled "Move failed"; answering it lets b.txt
		// still be moved, and no Docs folder appears on the phone.
		com.ralvera.als.helpers.FileUtil.deleteRecursive(new File(drive, "Docs"));
		paste(phone);
		waitFor("the question", () -> {
			idleFor(3);
			return latestDialog() != null && "Move failed".equals(shadowOf(latestDialog()).getTitle().toString());
		});
		// Accepting the failure dialog lets the move carry on with the remaining item.
		answer(null);
		waitFor("the move", () -> !new File(drive, "b.txt").exists());
		assertFalse(new File(phone(), "Docs").exists());
	}

	@Test
	public void movesFromThePhoneToTheDrive() throws Exception {
		StorageFragment destination = fromThePhone(R.id.menu_move, "Pics", "p.txt");
		paste(destination);
		waitFor("the move", () -> !new File(phone(), "Pics").exists() && !new File(phone(), "p.txt").exists());
		assertEquals("ex", read(new File(drive, "Pics/x.txt")));
		assertEquals("pea", read(new File(drive, "p.txt")));
	}

	@Test
	public void copyingMoreThanTheDriveCanHoldIsRefused() throws Exception {
		RandomAccessFile big = new RandomAccessFile(new File(phone(), "big.bin"), "rw");
		// big.bin is as long as the drive folder's usable space, so it cannot fit once anything
		// else is counted. The paste must show the space warning and leave no big.bin on the
		// drive.
		big.setLength(drive.getUsableSpace());
		big.close();
		StorageFragment destination = fromThePhone(R.id.menu_copy, "big.bin");
		paste(destination);
		waitFor("the warning", () -> latestDialog() != null && "There is not enough free space.".equals(message(latestDialog())));
		assertFalse(new File(drive, "big.bin").exists());
	}

	@Test
	public void movesToASecondDrive() throws Exception {
		File second = temp.newFolder("second");
		// The second drive gets its own port and is announced as "nd-2"/"Home" before the pick.
		// Row 1 then lands on it, as the files found under second show.
		launcher.get().handlePacket(DriveStandIn.announcement("nd-2", "Home", "127.0.0.1:" + DriveStandIn.start(second, null), 0));
		StorageFragment destination = fromTheDrive(R.id.menu_move, 1, "Docs", "b.txt");
		// Waits for passwordKey to be set as well as for the scan to end, before pasting.
		waitFor("the second drive's listing", () -> destination.passwordKey != null && destination.scanningLayout.getVisibility() == View.GONE);
		paste(destination);
		waitFor("the move", () -> !new File(drive, "Docs").exists() && !new File(drive, "b.txt").exists());
		assertEquals("inner", read(new File(second, "Docs/inner.txt")));
		assertEquals("bee", read(new File(second, "b.txt")));
	}

	@Test
	public void aNameTakenOnTheDriveIsOverwrittenWhenTheUserSaysSo() throws Exception {
		// Longer than the copy, so its length tells when the copy replaced it.
		write(new File(drive, "p.txt"), "older");
		StorageFragment destination = fromThePhone(R.id.menu_copy, "p.txt");
		paste(destination);
		waitFor("the question", () -> {
			idleFor(3);
			// A message ending in the quoted name "p.txt" identifies the question about the taken
			// name.
			return latestDialog() != null && message(latestDialog()).endsWith("\"p.txt\"");
		});
		answer(null);
		// The old file held "older" (5 bytes), so a length of 3 shows that the 3-byte "pea"
		// replaced it.
		waitFor("the copy", () -> new File(drive, "p.txt").length() == 3);
		assertEquals("pea", read(new File(drive, "p.txt")));
	}

	@Test
	public void zipsItemsOnTheDrive() throws Exception {
		StorageFragment page = openDrive(launcher.get(), "nd-1", port);
		waitFor("the listing", () -> position(page, "b.txt") >= 0);
		longPress(page, "Docs");
		tap(page, "b.txt");
		// Zipping Docs and b.txt makes Archive.zip in the same folder, with every entry under an
		// "Archive/" prefix.
		actionBar(page, R.id.menu_zip);
		waitFor("the archive", () -> position(page, "Archive.zip") >= 0);
		ZipFile zip = new ZipFile(new File(drive, "Archive.zip"));
		assertEquals("inner", new String(zip.getInputStream(zip.getEntry("Archive/Docs/inner.txt")).readAllBytes()));
		assertEquals("bee", new String(zip.getInputStream(zip.getEntry("Archive/b.txt")).readAllBytes()));
		zip.close();
	}

	@Test
	public void unzipsAnArchiveOnTheDrive() throws Exception {
		// The archive holds a single entry, z/c.txt. Tapping it unpacks beside the archive, so a
		// folder z appears with c.txt inside.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(drive, "z.zip")));
		zip.putNextEntry(new ZipEntry("z/c.txt"));
		zip.write("sea".getBytes());
		zip.close();
		StorageFragment page = openDrive(launcher.get(), "nd-1", port);
		waitFor("the listing", () -> position(page, "z.zip") >= 0);
		tap(page, "z.zip");
		waitFor("the folder", () -> position(page, "z") >= 0);
		assertEquals("sea", read(new File(drive, "z/c.txt")));
	}

	@Test
	public void locksAndUnlocksAFileOnTheDrive() throws Exception {
		StorageFragment page = openDrive(launcher.get(), "nd-1", port);
		waitFor("the listing", () -> position(page, "b.txt") >= 0);
		longPress(page, "b.txt");
		// The lock dialog takes the code twice in its two fields. Afterwards b.txt is replaced by
		// b.txt._LF.
		actionBar(page, R.id.menu_lock);
		((EditText) latestDialog().findViewById(R.id.edittext_input_1)).setText("1234");
		((EditText) latestDialog().findViewById(R.id.edittext_input_2)).setText("1234");
		answer(null);
		waitFor("the lock", () -> position(page, "b.txt._LF") >= 0 && position(page, "b.txt") < 0);
		assertFalse(new File(drive, "b.txt").exists());

		longPress(page, "b.txt._LF");
		actionBar(page, R.id.menu_unlock);
		// Unlocking asks for the code only once, through answer.
		answer("1234");
		waitFor("the unlock", () -> position(page, "b.txt") >= 0 && position(page, "b.txt._LF") < 0);
		assertEquals("bee", read(new File(drive, "b.txt")));
	}

	@Test
	public void aLockedFileIsUnlockedAndOpened() throws Exception {
		// b.txt._LF is built with zip4j, using ZIP_STANDARD encryption and code 1234, from b.txt
		// while it still holds "bee".
		net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.ZIP_STANDARD);
		net.lingala.zip4j.ZipFile locked = new net.lingala.zip4j.ZipFile(new File(drive, "b.txt._LF"), "1234".toCharArray());
		locked.addFile(new File(drive, "b.txt"), parameters);
		locked.close();
		// b.txt is then overwritten with "old", so a viewer showing "bee" proves its content came
		// from the lock file.
		write(new File(drive, "b.txt"), "old");
		StorageFragment page = openDrive(launcher.get(), "nd-1", port);
		waitFor("the listing", () -> position(page, "b.txt._LF") >= 0);
		tap(page, "b.txt._LF");
		// The main looper is idled so the code dialog is showing before it is answered.
		shadowOf(Looper.getMainLooper()).idle();
		answer("1234");
		waitFor("the viewer", () -> shadowOf(page.getActivity()).peekNextStartedActivity() != null);
		Intent view = shadowOf(page.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("bee", read(new File(view.getData().getPath())));
		// Opening a locked file leaves the lock file in place and does not touch the plain b.txt
		// beside it.
		assertTrue(new File(drive, "b.txt._LF").exists());
		assertEquals("old", read(new File(drive, "b.txt")));
	}
}
