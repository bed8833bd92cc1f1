/*
 * Exercises zip, unzip, lock and unlock on the phone storage from MainActivity's file page. The UI
 * is driven through UserSteps helpers such as longPress, actionBar, answer and waitFor.
 * openThePhone writes Docs/inner.txt and b.txt before the launcher starts, opens the first storage
 * row and waits until b.txt is listed, so every test begins from that listing. Files added during
 * a test need refresh before the page shows them. Lock files are zip archives with a "._LF" suffix
 * holding one ZIP_STANDARD-encrypted entry. locked builds one directly with zip4j, while lock and
 * unlock go through the action bar and the code dialogs.
 */
package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.ralvera.als.bitmapfun.ui.ImageDetailActivity;
import com.ralvera.als.bitmapfun.ui.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Zip, unzip, lock and unlock on the phone, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneArchiveTest {
	/**
	 * Kept so closeLauncher can destroy the launcher after each test.
	 */
	private ActivityController<LauncherActivity> launcher;
	private MainActivity main;
	private StorageFragment page;

	@Before
	public void openThePhone() throws Exception {
		write(new File(phone(), "Docs/inner.txt"), "inner");
		write(new File(phone(), "b.txt"), "bee");
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		// Row 0 of the launcher is the Phone storage.
		main = openFromLauncher(launcher.get(), 0).get();
		page = page(main);
		waitFor("the listing", () -> position(page, "b.txt") >= 0);
	}

	@After
	public void closeLauncher() {
		launcher.pause().stop().destroy();
	}

	/**
	 * Rereads the current folder, then waits until the named item shows, because listing results
	 * appear asynchronously.
	 */
	private void refresh(String shown) {
		page.refreshPath();
		waitFor(shown, () -> position(page, shown) >= 0);
	}

	/** A lock file as the app writes it: a zip holding the one file, encrypted with the code. */
	private void locked(String name, String text, String code) throws Exception {
		// The plain file is written in the cache directory so it never shows in the phone listing,
		// and it is deleted once packed.
		File plain = write(new File(main.getCacheDir(), name), text);
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		// The single entry takes the plain file's name, so unlocking restores that name next to
		// the lock file.
		new ZipFile(new File(phone(), name + "._LF"), code.toCharArray()).addFile(plain, parameters);
		plain.delete();
		refresh(name + "._LF");
	}

	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		for (FileHeader header : new ZipFile(zip).getFileHeaders())
			names.add(header.getFileName());
		return names;
	}

	/**
	 * code and again fill the two code fields. Empty or differing values make the dialog refuse,
	 * as theCodeDialogsRefuseAnEmptyOrMismatchedCode checks. idleFor(0) lets work posted by the
	 * click run.
	 */
	private void lock(String name, String code, String again) throws Exception {
		longPress(page, name);
		actionBar(page, R.id.menu_lock);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.edittext_input_1)).setText(code);
		((EditText) dialog.findViewById(R.id.edittext_input_2)).setText(again);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
	}

	private void unlock(String name, String code) throws Exception {
		longPress(page, name);
		// Unlock must be offered for a lock file; for a plain file it is hidden.
		assertTrue(actionMode(page).getMenu().findItem(R.id.menu_unlock).isVisible());
		actionBar(page, R.id.menu_unlock);
		answer(code);
	}

	/** Taps a lock file, gives the code and returns what it started. */
	private Intent opened(String name) {
		// Remembers the last started intent so waitFor can tell when a new one appears. The code
		// given is always 1234, matching what the callers lock with.
		Intent before = shadowOf(main).peekNextStartedActivity();
		tap(page, name);
		idleFor(0);
		answer("1234");
		waitFor("the opening", () -> shadowOf(main).peekNextStartedActivity() != before);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void zipPacksTheCheckedItemsIntoAnArchiveInTheFolder() throws Exception {
		// The long press starts selection with b.txt, and the tap on Docs adds the folder to it.
		longPress(page, "b.txt");
		tap(page, "Docs");
		actionBar(page, R.id.menu_zip);
		waitFor("the archive", () -> position(page, "Archive.zip") >= 0);
		File zip = new File(phone(), "Archive.zip");
		// Each entry is rooted in a folder named after the archive, and folders are packed with
		// their contents. The original b.txt is left in place.
		assertEquals(List.of("Archive/Docs/inner.txt", "Archive/b.txt"), entries(zip));
		assertEquals("bee", new String(new ZipFile(zip).getInputStream(new ZipFile(zip).getFileHeader("Archive/b.txt")).readAllBytes()));
		assertEquals("bee", read(new File(phone(), "b.txt")));

		// A dot in a folder's name is no extension: the second archive there is Archive1.zip.
		write(new File(phone(), "Trip.2023/c.txt"), "sea");
		refresh("Trip.2023");
		tap(page, "Trip.2023");
		waitFor("the folder", () -> position(page, "c.txt") >= 0);
		// The same single-file zip runs twice in one folder. The second run must pick Archive1.zip
		// because Archive.zip already exists.
		for (String archive : List.of("Archive.zip", "Archive1.zip")) {
			longPress(page, "c.txt");
			actionBar(page, R.id.menu_zip);
			waitFor(archive, () -> position(page, archive) >= 0);
		}
		assertEquals(List.of("Archive1/c.txt"), entries(new File(phone(), "Trip.2023/Archive1.zip")));
		assertEquals(List.of("Archive/c.txt"), entries(new File(phone(), "Trip.2023/Archive.zip")));
	}

	@Test
	public void unzipPutsTheEntriesIntoTheFolderAndAsksOnAClash() throws Exception {
		// addFolder stores Pics with p.txt inside, and addFile stores b.txt at the root, where it
		// clashes with the phone's b.txt, which holds "bee".
		File pics = write(new File(main.getCacheDir(), "x/Pics/p.txt"), "pea").getParentFile();
		File b = write(new File(main.getCacheDir(), "x/b.txt"), "new bee");
		ZipFile zip = new ZipFile(new File(phone(), "in.zip"));
		zip.addFolder(pics);
		zip.addFile(b);
		refresh("in.zip");
		tap(page, "in.zip");
		// Answers the clash question so that the archive's b.txt replaces the phone's copy, as the
		// "new bee" assertion checks.
		overwrite(true, false);
		waitFor("the entries", () -> position(page, "Pics") >= 0);
		assertEquals("pea", read(new File(phone(), "Pics/p.txt")));
		assertEquals("new bee", read(new File(phone(), "b.txt")));
		// Unzipping leaves the archive itself in the folder.
		assertTrue(new File(phone(), "in.zip").exists());
	}

	@Test
	public void aFailedZipOrUnzipSaysWhy() throws Exception {
		longPress(page, "b.txt");
		// The file is deleted after it is selected, so the row is still listed but zipping cannot
		// read it.
		new File(phone(), "b.txt").delete();
		actionBar(page, R.id.menu_zip);
		waitFor("the error", () -> {
			// Idling inside the condition runs pending work each time it is polled, until the
			// error dialog is the latest one.
			idleFor(3);
			return "Zip failed".equals(shadowOf(latestDialog()).getTitle().toString());
		});
		assertEquals("The file could not be read or written. (-1)", message(latestDialog()));

		// Plain text under a .zip name is what the damaged-archive message is tested with.
		write(new File(phone(), "bad.zip"), "not a zip");
		refresh("bad.zip");
		tap(page, "bad.zip");
		waitFor("the error", () -> {
			idleFor(3);
			return message(latestDialog()).startsWith("The archive is damaged.");
		});
		assertEquals("The archive is damaged. (-103)", message(latestDialog()));
	}

	@Test
	public void lockWritesAZipEncryptedWithTheCodeAndRemovesTheFile() throws Exception {
		lock("b.txt", "1234", "1234");
		// The lock is done only when the lock file is listed and the plain file is gone.
		waitFor("the lock file", () -> position(page, "b.txt._LF") >= 0 && position(page, "b.txt") < 0);
		ZipFile zip = new ZipFile(new File(phone(), "b.txt._LF"), "1234".toCharArray());
		assertEquals(List.of("b.txt"), entries(zip.getFile()));
		FileHeader header = zip.getFileHeader("b.txt");
		assertEquals(EncryptionMethod.ZIP_STANDARD, header.getEncryptionMethod());
		assertEquals("bee", new String(zip.getInputStream(header).readAllBytes()));
		assertFalse(new File(phone(), "b.txt").exists());
	}

	@Test
	public void theCodeDialogsRefuseAnEmptyOrMismatchedCode() throws Exception {
		// Each refused code leaves the files untouched, as the two exists checks at the end
		// confirm.
		lock("b.txt", "", "");
		assertEquals("Enter a lock code.", message(latestDialog()));
		lock("b.txt", "1234", "1243");
		assertEquals("The two lock codes differ.", message(latestDialog()));
		locked("c.txt", "sea", "1234");
		unlock("c.txt._LF", "");
		assertEquals("Enter the lock code.", message(latestDialog()));
		assertTrue(new File(phone(), "b.txt").exists());
		assertTrue(new File(phone(), "c.txt._LF").exists());
	}

	@Test
	public void unlockRestoresTheFileAndRemovesTheLockFile() throws Exception {
		locked("c.txt", "sea", "1234");
		unlock("c.txt._LF", "1234");
		waitFor("the file", () -> position(page, "c.txt") >= 0 && position(page, "c.txt._LF") < 0);
		assertEquals("sea", read(new File(phone(), "c.txt")));
		assertFalse(new File(phone(), "c.txt._LF").exists());
	}

	@Test
	public void aWrongCodeAsksWhetherToGoOn() throws Exception {
		locked("c.txt", "sea", "1234");
		// A wrong code fails the unlock and offers to continue. Accepting closes the progress
		// dialog, leaves the lock file, and restores no file.
		unlock("c.txt._LF", "4321");
		waitFor("the question", () -> {
			idleFor(3);
			return "Unlock failed".equals(shadowOf(latestDialog()).getTitle().toString());
		});
		assertEquals("Go on with the other items?", message(latestDialog()));
		// The progress dialog is captured before the answer so its closing can be awaited
		// afterwards.
		ProgressDialog progress = progress();
		answer(null);
		waitFor("the end", () -> !progress.isShowing());
		assertTrue(new File(phone(), "c.txt._LF").exists());
		assertFalse(new File(phone(), "c.txt").exists());
	}

	@Test
	public void tappingALockFileOpensItAsATapWouldAndLeavesTheFolderAlone() throws Exception {
		write(new File(phone(), "pic.png"), "mine");
		locked("pic.png", "locked png", "1234");
		// Opening the lock file must not touch the phone's own pic.png ("mine"). The viewer gets a
		// decrypted copy holding "locked png" at some other path.
		Intent viewer = opened("pic.png._LF");
		assertEquals(ImageDetailActivity.class.getName(), viewer.getComponent().getClassName());
		// The "images" extra holds a list whose first element is itself a list of ImageItem.
		ImageItem image = (ImageItem) ((List) viewer.getExtras().getParcelableArrayList("images").get(0)).get(0);
		assertEquals("locked png", read(new File(image.path)));
		assertEquals("mine", read(new File(phone(), "pic.png")));
		assertTrue(new File(phone(), "pic.png._LF").exists());

		locked("note.txt", "noted", "1234");
		Intent view = opened("note.txt._LF");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A non-image lock file opens through ACTION_VIEW on a decrypted copy, and no note.txt
		// appears in the phone folder.
		assertEquals("noted", read(new File(view.getData().getPath())));
		assertFalse(new File(phone(), "note.txt").exists());
	}

	@Test
	public void aCancelledCopyBeforeSpoilsNoLockOrUnlock() throws Exception {
		// c.txt already exists in Dest, so copying it there raises a question, at which point the
		// copy is cancelled.
		write(new File(phone(), "c.txt"), "sea");
		write(new File(phone(), "Dest/c.txt"), "old");
		refresh("Dest");
		for (int job = 0; job < 2; job++) {
			longPress(page, "c.txt");
			PasteActivity paste = destination(chooser(main, page, R.id.menu_copy), "Dest");
			paste(paste);
			ProgressDialog progress = (ProgressDialog) latestDialog();
			// Message 0 queued on the paste page's handler marks the question as pending; only
			// then is the copy cancelled.
			waitFor("the question", () -> page(paste).messageHandler.hasMessages(0));
			progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor("the cancel", () -> !progress.isShowing());
			// After the first cancelled copy b.txt is locked, and after the second it is unlocked.
			// Both must still work, ending with b.txt holding its original text.
			if (job == 0) {
				lock("b.txt", "1234", "1234");
				waitFor("the lock file", () -> position(page, "b.txt._LF") >= 0 && position(page, "b.txt") < 0);
			} else {
				unlock("b.txt._LF", "1234");
				waitFor("the file", () -> position(page, "b.txt") >= 0 && position(page, "b.txt._LF") < 0);
			}
		}
		assertEquals("bee", read(new File(phone(), "b.txt")));
	}
}
