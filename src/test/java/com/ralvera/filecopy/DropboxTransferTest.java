/*
 * Tests transfers between Dropbox, the phone and a drive through the two-step destination chooser:
 * IntermediaryActivity lists the storages, and PasteActivity shows the destination pane. start
 * seeds the Dropbox folder with Docs/inner.txt and a.txt and builds the launcher. startWithDrive
 * also serves a temporary directory holding Music through DriveStandIn, reports Wi-Fi as connected
 * and announces that drive as "Drive". pick carries a selection from a source page into a
 * PasteActivity and can enter a folder there, and paste fires that activity's paste item. close
 * always calls DriveStandIn.stop, even after tests that never started it.
 */
package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;

import nextdrive.DriveStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class DropboxTransferTest {
	private ActivityController<LauncherActivity> launcher;
	/**
	 * phone is set by every start. drive is set only by startWithDrive.
	 */
	private File folder, phone, drive;

	@After
	public void close() {
		if (launcher != null)
			launcher.pause().stop().destroy();
		DriveStandIn.stop();
	}

	/** Dropbox holding Docs/inner.txt and a.txt, an empty phone, and the launcher listing both. */
	private LauncherActivity start() throws Exception {
		folder = dropbox(true);
		write(new File(folder, "Docs/inner.txt"), "inner");
		write(new File(folder, "a.txt"), "abc");
		phone = phone();
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		return launcher.get();
	}

	/** Also a drive on the Wi-Fi, holding Music/, listed on the launcher as Drive. */
	private LauncherActivity startWithDrive() throws Exception {
		drive = Files.createTempDirectory("drive").toFile();
		new File(drive, "Music").mkdirs();
		int port = DriveStandIn.start(drive, "");
		// The ConnectivityManager shadow is made to report a connected Wi-Fi network before the
		// launcher is built.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		LauncherActivity activity = start();
		// The drive is announced as "Drive" only after start has built the launcher, since
		// handlePacket is called on that activity. pick finds it by that name.
		activity.handlePacket(DriveStandIn.announcement("uid-1", "Drive", "127.0.0.1:" + port, 0));
		return activity;
	}

	private StorageFragment open(LauncherActivity activity, String storage, String shown) {
		StorageFragment page = page(openFromLauncher(activity, row(activity.storages, storage)).get());
		// The page is returned once `shown` appears, so the caller knows which item marks the
		// first listing.
		waitFor("the listing", () -> position(page, shown) >= 0);
		return page;
	}

	/**
	 * Checks the named items, picks copy or move, picks the named destination storage and opens its pane,
	 * then opens its folder `into` (null: stays at its top) once listed.
	 */
	private PasteActivity pick(StorageFragment page, int action, String storage, String into, String... names) throws Exception {
		// names must not be empty: the first is long-pressed to start the selection and the others
		// are tapped to add them.
		longPress(page, names[0]);
		for (int i = 1; i < names.length; i++)
			tap(page, names[i]);
		actionBar(page, action);
		// The action starts the storage chooser for result. Robolectric does not launch it, so the
		// intent is replayed into an IntermediaryActivity built here.
		Intent chooser = shadowOf(page.getActivity()).getNextStartedActivityForResult().intent;
		IntermediaryActivity storages = Robolectric.buildActivity(IntermediaryActivity.class, chooser).setup().get();
		int row = row(storages.storages, storage);
		((StickyListHeadersListView) storages.findViewById(R.id.storage_list)).getWrappedList().performItemClick(null, row, row);
		// Clicking the storage's row starts PasteActivity for result, and that intent is opened
		// the same way.
		PasteActivity paste = UserSteps.open(PasteActivity.class, shadowOf(storages).getNextStartedActivityForResult().intent).get();
		StorageFragment dest = page(paste);
		// 0 is View.VISIBLE. The wait ends on any item or on the end of the scan, so an empty
		// destination also passes.
		waitFor("the destination", () -> !dest.items.isEmpty() || dest.scanningLayout.getVisibility() != 0);
		if (into != null) {
			waitFor("the folder", () -> position(dest, into) >= 0);
			tap(dest, into);
			// The folder counts as entered once currentPath contains its name and the scan has
			// ended.
			waitFor("the folder's listing", () -> dest.currentPath.contains(into) && dest.scanningLayout.getVisibility() != 0);
		}
		return paste;
	}

	/**
	 * Turns IOException into null so the polled conditions can read files. Conditions written as
	 * "x".equals(read(...)) treat a missing file as not yet done.
	 */
	private static String read(File file) {
		try {
			return UserSteps.read(file);
		} catch (java.io.IOException e) {
			return null;
		}
	}

	private static void paste(PasteActivity paste) {
		// Sends menu_paste straight to onOptionsItemSelected.
		paste.onOptionsItemSelected(new RoboMenuItem(R.id.menu_paste));
	}

	@Test
	public void copiesFromDropboxToThePhone() throws Exception {
		StorageFragment page = open(start(), "Dropbox", "a.txt");
		PasteActivity paste = pick(page, R.id.menu_copy, "Phone", null, "Docs", "a.txt");
		paste(paste);
		// The copy is judged done by the destination page listing both pasted names.
		waitFor("the copy", () -> position(paste.currentPage(), "Docs") >= 0 && position(paste.currentPage(), "a.txt") >= 0);
		assertEquals("inner", read(new File(phone, "Docs/inner.txt")));
		assertEquals("abc", read(new File(phone, "a.txt")));
		assertTrue(new File(folder, "a.txt").exists());
	}

	@Test
	public void movesFromDropboxToThePhone() throws Exception {
		StorageFragment page = open(start(), "Dropbox", "a.txt");
		PasteActivity paste = pick(page, R.id.menu_move, "Phone", null, "Docs", "a.txt");
		paste(paste);
		// For a move, the source Docs must also be gone before the wait ends.
		waitFor("the move", () -> position(paste.currentPage(), "Docs") >= 0 && position(paste.currentPage(), "a.txt") >= 0
				&& !new File(folder, "Docs").exists());
		assertEquals("inner", read(new File(phone, "Docs/inner.txt")));
		assertEquals("abc", read(new File(phone, "a.txt")));
		assertFalse(new File(folder, "a.txt").exists());
	}

	@Test
	public void copiesFromThePhoneIntoADropboxFolder() throws Exception {
		LauncherActivity activity = start();
		write(new File(phone, "Pics/p.txt"), "pee");
		write(new File(phone, "b.txt"), "bee");
		StorageFragment page = open(activity, "Phone", "b.txt");
		// The items are copied into Dropbox's Docs folder, so they land under Docs/.
		PasteActivity paste = pick(page, R.id.menu_copy, "Dropbox", "Docs", "Pics", "b.txt");
		paste(paste);
		waitFor("the copy", () -> position(paste.currentPage(), "Pics") >= 0 && position(paste.currentPage(), "b.txt") >= 0);
		assertEquals("pee", read(new File(folder, "Docs/Pics/p.txt")));
		assertEquals("bee", read(new File(folder, "Docs/b.txt")));
		assertTrue(new File(phone, "b.txt").exists());
	}

	@Test
	public void movesFromThePhoneToDropbox() throws Exception {
		LauncherActivity activity = start();
		write(new File(phone, "Pics/p.txt"), "pee");
		write(new File(phone, "b.txt"), "bee");
		StorageFragment page = open(activity, "Phone", "b.txt");
		PasteActivity paste = pick(page, R.id.menu_move, "Dropbox", null, "Pics", "b.txt");
		paste(paste);
		waitFor("the move", () -> position(paste.currentPage(), "Pics") >= 0 && position(paste.currentPage(), "b.txt") >= 0
				&& !new File(phone, "Pics").exists());
		assertEquals("pee", read(new File(folder, "Pics/p.txt")));
		assertEquals("bee", read(new File(folder, "b.txt")));
		assertFalse(new File(phone, "b.txt").exists());
	}

	@Test
	public void copiesWithinDropbox() throws Exception {
		StorageFragment page = open(start(), "Dropbox", "a.txt");
		PasteActivity paste = pick(page, R.id.menu_copy, "Dropbox", "Docs", "a.txt");
		paste(paste);
		waitFor("the copy", () -> position(paste.currentPage(), "a.txt") >= 0);
		assertEquals("abc", read(new File(folder, "Docs/a.txt")));
		assertTrue(new File(folder, "a.txt").exists());
	}

	@Test
	public void movesWithinDropboxButNotAFolderIntoItself() throws Exception {
		LauncherActivity activity = start();
		new File(folder, "Other").mkdir();
		StorageFragment page = open(activity, "Dropbox", "a.txt");
		// The destination starts at the top. Entering Docs is refused because it is being moved,
		// and Other is entered instead. The wait for Other ends once Other no longer appears in
		// the list, meaning the pane is inside it, and the scan has finished.
		PasteActivity paste = pick(page, R.id.menu_move, "Dropbox", null, "Docs", "a.txt");
		StorageFragment dest = paste.currentPage();
		tap(dest, "Docs");
		assertEquals("A folder cannot go into itself.", ShadowToast.getTextOfLatestToast());
		tap(dest, "Other");
		waitFor("the folder", () -> position(dest, "Other") < 0 && dest.scanningLayout.getVisibility() != 0);
		paste(paste);
		waitFor("the move", () -> position(dest, "Docs") >= 0 && position(dest, "a.txt") >= 0 && !new File(folder, "Docs").exists());
		assertEquals("inner", read(new File(folder, "Other/Docs/inner.txt")));
		assertEquals("abc", read(new File(folder, "Other/a.txt")));
		assertFalse(new File(folder, "a.txt").exists());
	}

	@Test
	public void copiesAndMovesFromDropboxToADrive() throws Exception {
		StorageFragment page = open(startWithDrive(), "Dropbox", "a.txt");
		// Docs goes into the drive's Music folder. The second pick reuses the same source page,
		// and a.txt is moved to the drive's top.
		PasteActivity paste = pick(page, R.id.menu_copy, "Drive", "Music", "Docs");
		paste(paste);
		waitFor("the copy", () -> new File(drive, "Music/Docs/inner.txt").exists() && position(paste.currentPage(), "Docs") >= 0);
		assertEquals("inner", read(new File(drive, "Music/Docs/inner.txt")));
		assertTrue(new File(folder, "Docs/inner.txt").exists());

		PasteActivity paste2 = pick(page, R.id.menu_move, "Drive", null, "a.txt");
		paste(paste2);
		waitFor("the move", () -> position(paste2.currentPage(), "a.txt") >= 0 && !new File(folder, "a.txt").exists());
		assertEquals("abc", read(new File(drive, "a.txt")));
	}

	@Test
	public void copiesAndMovesFromADriveToDropbox() throws Exception {
		LauncherActivity activity = startWithDrive();
		write(new File(drive, "Music/m.mp3"), "mmm");
		write(new File(drive, "d.txt"), "dee");
		StorageFragment page = open(activity, "Drive", "Music");
		// Music from the drive goes into Dropbox's Docs. The drive's d.txt is then moved to
		// Dropbox's top.
		PasteActivity paste = pick(page, R.id.menu_copy, "Dropbox", "Docs", "Music");
		paste(paste);
		waitFor("the copy", () -> position(paste.currentPage(), "Music") >= 0 && new File(folder, "Docs/Music/m.mp3").exists());
		assertEquals("mmm", read(new File(folder, "Docs/Music/m.mp3")));
		assertTrue(new File(drive, "Music/m.mp3").exists());

		PasteActivity paste2 = pick(page, R.id.menu_move, "Dropbox", null, "d.txt");
		paste(paste2);
		waitFor("the move", () -> position(paste2.currentPage(), "d.txt") >= 0 && !new File(drive, "d.txt").exists());
		assertEquals("dee", read(new File(folder, "d.txt")));
	}

	@Test
	public void copyAndMoveToDropboxWarnWhenTheQuotaIsShort() throws Exception {
		LauncherActivity activity = start();
		write(new File(phone, "b.txt"), "bee");
		// The seeded Dropbox files use 5 + 3 = 8 bytes, so a quota of 10 leaves 2 bytes free, less
		// than the 3 of "bee".
		System.setProperty("dropbox.quota", "10");
		StorageFragment page = open(activity, "Phone", "b.txt");
		// Copy and move are each refused. After each warning, Dropbox still has no b.txt and the
		// phone keeps it.
		for (int action : new int[] { R.id.menu_copy, R.id.menu_move }) {
			PasteActivity paste = pick(page, action, "Dropbox", null, "b.txt");
			paste(paste);
			waitFor("the warning", () -> latestDialog() != null && "There is not enough free space.".equals(message(latestDialog())));
			answer(null);
			assertFalse(new File(folder, "b.txt").exists());
			assertTrue(new File(phone, "b.txt").exists());
		}
	}

	@Test
	public void aNameTakenInDropboxIsOverwrittenOrSkippedAsAnswered() throws Exception {
		LauncherActivity activity = start();
		write(new File(phone, "a.txt"), "new");
		write(new File(phone, "c.txt"), "see");
		StorageFragment page = open(activity, "Phone", "a.txt");
		PasteActivity paste = pick(page, R.id.menu_copy, "Dropbox", null, "a.txt");
		paste(paste);
		waitFor("the question", () -> {
			idleFor(3);
			return latestDialog() != null && message(latestDialog()).endsWith("\"a.txt\"");
		});
		// Accepting the question overwrites Dropbox's "abc" with the phone's "new".
		answer(null);
		waitFor("the overwrite", () -> read(new File(folder, "a.txt")).equals("new"));

		PasteActivity paste2 = pick(page, R.id.menu_move, "Dropbox", null, "a.txt", "c.txt");
		paste(paste2);
		waitFor("the question", () -> {
			idleFor(3);
			return latestDialog() != null && message(latestDialog()).endsWith("\"a.txt\"");
		});
		// On the move, the negative answer skips the taken a.txt but still moves c.txt. a.txt then
		// stays on the phone, and Dropbox keeps the "new" from the copy.
		latestDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the rest", () -> "see".equals(read(new File(folder, "c.txt"))));
		assertEquals("new", read(new File(folder, "a.txt")));
		assertTrue(new File(phone, "a.txt").exists());
	}

	@Test
	public void aCancelWhileAskedAboutATakenNameKeepsWhatIsThere() throws Exception {
		LauncherActivity activity = start();
		// Dropbox's c.txt is "new" and the phone's is "old". The loop first copies c.txt alone,
		// then moves a.txt and c.txt.
		write(new File(folder, "c.txt"), "new");
		write(new File(phone, "c.txt"), "old");
		StorageFragment page = open(activity, "Dropbox", "c.txt");
		for (String[] names : new String[][] { { "c.txt" }, { "a.txt", "c.txt" } }) {
			boolean copy = names.length == 1;
			PasteActivity paste = pick(page, copy ? R.id.menu_copy : R.id.menu_move, "Phone", null, names);
			paste(paste);
			waitFor("the question", () -> {
				idleFor(3);
				return latestDialog() != null && message(latestDialog()).endsWith("\"c.txt\"");
			});
			// The negative button of the progress dialog is pressed while the question is open.
			// The private currentTask field of the CopyMachine or MoveMachine is then read so the
			// check runs only after that task has FINISHED.
			progress().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
			StorageFragment dest = paste.currentPage();
			java.lang.reflect.Field current = (copy ? CopyMachine.class : MoveMachine.class).getDeclaredField("currentTask");
			current.setAccessible(true);
			android.os.AsyncTask task = (android.os.AsyncTask) current.get(copy ? dest.copyMachine : dest.moveMachine);
			waitFor("the end", () -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
			assertEquals("old", read(new File(phone, "c.txt")));
		}
		// a.txt comes before c.txt in the move, so it reached the phone before the cancel.
		// Dropbox's c.txt survives because the cancelled move did not take it.
		assertEquals("abc", read(new File(phone, "a.txt")));
		assertEquals("new", read(new File(folder, "c.txt")));
	}

	@Test
	public void aFolderGoneBeforeTheCopyIsReportedAndNotMade() throws Exception {
		StorageFragment page = open(start(), "Dropbox", "a.txt");
		PasteActivity paste = pick(page, R.id.menu_copy, "Phone", null, "Docs", "a.txt");
		// Docs is removed after it was selected, so the copy reports "Copy failed". Answering lets
		// a.txt still be copied, and no Docs folder appears on the phone.
		com.ralvera.als.helpers.FileUtil.deleteRecursive(new File(folder, "Docs"));
		paste(paste);
		waitFor("the question", () -> {
			idleFor(3);
			return latestDialog() != null && "Copy failed".equals(shadowOf(latestDialog()).getTitle().toString());
		});
		answer(null);
		waitFor("the copy", () -> "abc".equals(read(new File(phone, "a.txt"))));
		assertFalse(new File(phone, "Docs").exists());
	}

	@Test
	public void zipPacksTheCheckedItemsIntoAnArchiveInDropbox() throws Exception {
		StorageFragment page = open(start(), "Dropbox", "a.txt");
		longPress(page, "Docs");
		tap(page, "a.txt");
		actionBar(page, R.id.menu_zip);
		waitFor("the archive", () -> position(page, "Archive.zip") >= 0);
		java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(folder, "Archive.zip"));
		// Exactly two entries, the two files, so the archive holds no separate folder entries.
		assertEquals(2, zip.size());
		assertNotNull(zip.getEntry("Archive/Docs/inner.txt"));
		assertEquals(3, zip.getEntry("Archive/a.txt").getSize());
		zip.close();
	}

	@Test
	public void aTappedArchiveIsUnpackedIntoItsFolder() throws Exception {
		LauncherActivity activity = start();
		// The same ZipParameters is reused with a new name for each stream. Tapping unpacks into
		// Docs, the folder holding z.zip, so x and w.txt appear there.
		net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(new File(folder, "Docs/z.zip"));
		net.lingala.zip4j.model.ZipParameters entry = new net.lingala.zip4j.model.ZipParameters();
		entry.setFileNameInZip("x/y.txt");
		zip.addStream(new java.io.ByteArrayInputStream("why".getBytes()), entry);
		entry.setFileNameInZip("w.txt");
		zip.addStream(new java.io.ByteArrayInputStream("double".getBytes()), entry);
		StorageFragment page = open(activity, "Dropbox", "Docs");
		tap(page, "Docs");
		waitFor("the folder", () -> position(page, "z.zip") >= 0);
		tap(page, "z.zip");
		waitFor("the contents", () -> position(page, "x") >= 0 && position(page, "w.txt") >= 0);
		assertEquals("why", read(new File(folder, "Docs/x/y.txt")));
		assertEquals("double", read(new File(folder, "Docs/w.txt")));
	}

	/** A lock file as the app makes it: a zip of the file encrypted with the code. */
	private static void lockFile(File lockFile, String name, String text, String code) throws Exception {
		// name becomes the file's name inside the archive. It is encrypted with ZIP_STANDARD using
		// the code as the password.
		net.lingala.zip4j.model.ZipParameters entry = new net.lingala.zip4j.model.ZipParameters();
		entry.setFileNameInZip(name);
		entry.setEncryptFiles(true);
		entry.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.ZIP_STANDARD);
		new net.lingala.zip4j.ZipFile(lockFile, code.toCharArray()).addStream(new java.io.ByteArrayInputStream(text.getBytes()), entry);
	}

	private static String unlocked(File lockFile, String code) throws Exception {
		// Extracts into a fresh temporary directory and reads its first listed file, so the lock
		// file must hold exactly one file.
		File out = Files.createTempDirectory("unlocked").toFile();
		new net.lingala.zip4j.ZipFile(lockFile, code.toCharArray()).extractAll(out.getPath());
		return read(out.listFiles()[0]);
	}

	@Test
	public void lockReplacesAFileByOneLockedWithTheCode() throws Exception {
		StorageFragment page = open(start(), "Dropbox", "a.txt");
		longPress(page, "a.txt");
		actionBar(page, R.id.menu_lock);
		((android.widget.EditText) latestDialog().findViewById(R.id.edittext_input_1)).setText("1234");
		((android.widget.EditText) latestDialog().findViewById(R.id.edittext_input_2)).setText("1234");
		answer(null);
		waitFor("the lock file", () -> position(page, "a.txt._LF") >= 0 && position(page, "a.txt") < 0);
		assertFalse(new File(folder, "a.txt").exists());
		assertEquals("abc", unlocked(new File(folder, "a.txt._LF"), "1234"));
	}

	@Test
	public void unlockReplacesALockFileByItsFile() throws Exception {
		LauncherActivity activity = start();
		lockFile(new File(folder, "b.txt._LF"), "b.txt", "bee", "1234");
		StorageFragment page = open(activity, "Dropbox", "b.txt._LF");
		longPress(page, "b.txt._LF");
		actionBar(page, R.id.menu_unlock);
		answer("1234");
		waitFor("the file", () -> position(page, "b.txt") >= 0 && position(page, "b.txt._LF") < 0);
		assertEquals("bee", read(new File(folder, "b.txt")));
		assertFalse(new File(folder, "b.txt._LF").exists());
	}

	@Test
	public void aTappedLockFileOpensWithTheRightCodeAndStaysLocked() throws Exception {
		LauncherActivity activity = start();
		lockFile(new File(folder, "b.txt._LF"), "b.txt", "bee", "1234");
		write(new File(folder, "b.txt"), "old");
		StorageFragment page = open(activity, "Dropbox", "b.txt._LF");
		tap(page, "b.txt._LF");
		idleFor(0);
		// The wrong code 4321 leads to the "go on" question, and accepting it ends that attempt.
		// The viewer is registered only afterwards, for the try with the right code.
		answer("4321");
		waitFor("the question", () -> {
			idleFor(3);
			return latestDialog() != null && "Go on with the other items?".equals(message(latestDialog()));
		});
		answer(null);

		DropboxTest.viewer("file", "text/plain");
		tap(page, "b.txt._LF");
		idleFor(0);
		answer("1234");
		waitFor("the viewer", () -> shadowOf(page.getActivity()).peekNextStartedActivity() != null);
		assertEquals("bee", read(new File(shadowOf(page.getActivity()).getNextStartedActivity().getData().getPath())));
		// Opening with the right code shows "bee" but keeps the lock file and leaves the separate
		// b.txt at "old".
		assertTrue(new File(folder, "b.txt._LF").exists());
		assertEquals("old", read(new File(folder, "b.txt")));
	}
}
