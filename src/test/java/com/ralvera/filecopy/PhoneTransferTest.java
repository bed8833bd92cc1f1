/*
 * Drives copy and move end to end through the screens a user touches. Every test starts from the
 * same phone folder: Docs/inner.txt, b.txt and an empty Dest, shown on the main page opened from
 * the launcher's first row. A test checks items with a long press and taps, picks copy or move in
 * the action bar, and goes through the storage chooser into Dest on the destination pane. It then
 * pastes, answers the worker's dialogs, and reads the files back from disk. The UserSteps helpers
 * do the driving and waiting, and the launcher built before each test is torn down after it.
 */
package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.DialogInterface;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Copy and move on the phone: main screen -> storage chooser -> destination pane -> Paste. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTransferTest {
	/**
	 * Kept so the After step can pause, stop and destroy the launcher that the main screen was
	 * started from.
	 */
	private ActivityController<LauncherActivity> launcher;
	private MainActivity main;
	private StorageFragment page;
	/**
	 * The paste target that every test reads its results from.
	 */
	private File dest;

	@Before
	public void openThePhone() throws Exception {
		// write creates missing parents, so this also makes Docs, and the folder is never empty: a
		// copy of Docs must carry inner.txt with it.
		write(new File(phone(), "Docs/inner.txt"), "inner");
		write(new File(phone(), "b.txt"), "bee");
		dest = new File(phone(), "Dest");
		dest.mkdirs();
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		main = openFromLauncher(launcher.get(), 0).get();
		page = page(main);
		// The listing fills in off the main thread, and position returns -1 until then, so no tap
		// may run before b.txt is listed.
		waitFor("the listing", () -> position(page, "b.txt") >= 0);
	}

	@After
	public void closeLauncher() {
		launcher.pause().stop().destroy();
	}

	/**
	 * The first name is long-pressed to start the selection, and the rest are tapped while it is
	 * active, which adds them to it (the copy test finds both b.txt and Docs in Dest). Calling
	 * this with no names fails on names[0].
	 */
	private void check(String... names) {
		longPress(page, names[0]);
		for (int i = 1; i < names.length; i++)
			tap(page, names[i]);
	}

	/**
	 * Writes each name as "new" in the phone root and as "old" in Dest, so the text read back
	 * after a paste shows which side won: new means overwritten, old means skipped.
	 */
	private void clash(String... names) throws Exception {
		for (String name : names) {
			write(new File(phone(), name), "new " + name);
			write(new File(dest, name), "old " + name);
		}
		// The files were written behind the page's back, so its listing is reread; waiting for the
		// last name is enough because all were written before the refresh.
		page.refreshPath();
		waitFor("the listing", () -> position(page, names[names.length - 1]) >= 0);
	}

	@Test
	public void copyPutsTheCheckedItemsIntoTheFolderPastedIn() throws Exception {
		check("b.txt", "Docs");
		PasteActivity paste = destination(chooser(main, page, R.id.menu_copy), "Dest");
		StorageFragment pane = page(paste);
		paste(paste);
		// Right after paste the progress dialog is the latest dialog, and its title tells a copy
		// from a move.
		assertEquals("Copying", shadowOf(latestDialog()).getTitle().toString());
		waitFor("the copy", () -> position(pane, "b.txt") >= 0 && position(pane, "Docs") >= 0);
		assertFalse(latestDialog().isShowing());
		assertEquals("bee", read(new File(dest, "b.txt")));
		assertEquals("inner", read(new File(dest, "Docs/inner.txt")));
		// A copy leaves both sources where they were.
		assertEquals("bee", read(new File(phone(), "b.txt")));
		assertEquals("inner", read(new File(phone(), "Docs/inner.txt")));
	}

	@Test
	public void moveTakesThemAwayAndBothPanesShowIt() throws Exception {
		check("b.txt", "Docs");
		// The chooser is kept because backToMain hands the paste result through it.
		IntermediaryActivity chooser = chooser(main, page, R.id.menu_move);
		PasteActivity paste = destination(chooser, "Dest");
		StorageFragment pane = page(paste);
		paste(paste);
		assertEquals("Moving", shadowOf(latestDialog()).getTitle().toString());
		waitFor("the move", () -> position(pane, "b.txt") >= 0 && position(pane, "Docs") >= 0);
		assertEquals("bee", read(new File(dest, "b.txt")));
		assertEquals("inner", read(new File(dest, "Docs/inner.txt")));
		assertFalse(new File(phone(), "b.txt").exists());
		// A move removes the whole folder from its source, not just its file.
		assertFalse(new File(phone(), "Docs").exists());

		// The main page changes only after the results travel back through chooser and paste; then
		// neither name is listed there.
		backToMain(main, chooser, paste);
		waitFor("the main pane's refresh", () -> position(page, "b.txt") < 0 && position(page, "Docs") < 0);
	}

	@Test
	public void copyAsksOnAClash_overwriteSkipThenOverwriteAll() throws Exception {
		// Four clashes answered in order: a.txt overwritten, c.txt skipped, d.txt overwritten with
		// apply-all set, which must also cover e.txt without asking again.
		clash("a.txt", "c.txt", "d.txt", "e.txt");
		check("a.txt", "c.txt", "d.txt", "e.txt");
		PasteActivity paste = destination(chooser(main, page, R.id.menu_copy), "Dest");
		paste(paste);
		// Captured now because the overwrite questions later become the latest dialog.
		ProgressDialog progress = (ProgressDialog) latestDialog();
		overwrite(true, false);
		// The question just answered is still the latest dialog, so its message shows that the
		// first item asked about was a.txt.
		assertEquals("An item of this name already exists:\n\"a.txt\"", message(latestDialog()));
		overwrite(false, false);
		overwrite(true, true);
		// Waits on the captured progress dialog, not on latestDialog, which is now a question.
		waitFor("the copy", () -> !progress.isShowing());
		assertEquals("new e.txt", read(new File(dest, "e.txt")));
		assertEquals("new a.txt", read(new File(dest, "a.txt")));
		assertEquals("old c.txt", read(new File(dest, "c.txt")));
		assertEquals("new d.txt", read(new File(dest, "d.txt")));
	}

	@Test
	public void moveAsksOnAClash_overwriteThenSkipAll() throws Exception {
		clash("a.txt", "c.txt", "d.txt");
		check("a.txt", "c.txt", "d.txt");
		PasteActivity paste = destination(chooser(main, page, R.id.menu_move), "Dest");
		StorageFragment pane = page(paste);
		paste(paste);
		ProgressDialog progress = (ProgressDialog) latestDialog();
		overwrite(true, false);
		// Skip with apply-all on c.txt must also skip d.txt without a question.
		overwrite(false, true);
		waitFor("the move", () -> !progress.isShowing());
		// Message 0 carries a pending question (the cancel test waits on it), so none may be left
		// once the move is over.
		assertFalse(pane.messageHandler.hasMessages(0));
		assertEquals("new a.txt", read(new File(dest, "a.txt")));
		assertEquals("old c.txt", read(new File(dest, "c.txt")));
		assertEquals("old d.txt", read(new File(dest, "d.txt")));
		// Skipped items of a move stay at their source.
		assertEquals("new c.txt", read(new File(phone(), "c.txt")));
		assertEquals("new d.txt", read(new File(phone(), "d.txt")));
	}

	@Test
	public void cancelStopsAndLeavesTheItemAskedAbout() throws Exception {
		// c.txt clashes in both runs. b.txt is removed from Dest before each run so that c.txt is
		// the only item that asks.
		clash("c.txt");
		for (int item : new int[] { R.id.menu_copy, R.id.menu_move }) {
			new File(dest, "b.txt").delete();
			check("b.txt", "c.txt");
			PasteActivity paste = destination(chooser(main, page, item), "Dest");
			StorageFragment pane = page(paste);
			paste(paste);
			ProgressDialog progress = (ProgressDialog) latestDialog();
			// Cancel is pressed on the progress dialog while the question for c.txt is still
			// pending.
			waitFor("the question", () -> pane.messageHandler.hasMessages(0));
			progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// b.txt, checked first, is already done when the cancel lands, so it shows in the
			// pane.
			waitFor("the end", () -> !progress.isShowing() && position(pane, "b.txt") >= 0);
			// The item asked about stays untouched on both sides.
			assertEquals("old c.txt", read(new File(dest, "c.txt")));
			assertEquals("new c.txt", read(new File(phone(), "c.txt")));
		}
		// After the move run b.txt is gone from the phone: the item done before the cancel stays
		// moved.
		assertFalse(new File(phone(), "b.txt").exists());
	}

	@Test
	public void aFailedItemAsksWhetherToGoOn_yesGoesOnNoStops() throws Exception {
		// c.txt is the item that should succeed; its text is checked at the end.
		write(new File(phone(), "c.txt"), "sea");
		for (int item : new int[] { R.id.menu_copy, R.id.menu_move }) {
			new File(dest, "c.txt").delete();
			write(new File(phone(), "b.txt"), "bee");
			page.refreshPath();
			waitFor("the listing", () -> position(page, "c.txt") >= 0);
			check("b.txt", "c.txt");
			// b.txt is deleted after it was checked, so its transfer fails and the worker asks
			// whether to go on.
			new File(phone(), "b.txt").delete();
			paste(destination(chooser(main, page, item), "Dest"));
			ProgressDialog progress = (ProgressDialog) latestDialog();
			String title = item == R.id.menu_copy ? "Copy failed" : "Move failed";
			// The question comes as a delayed message, so each poll advances the looper clock
			// three seconds before reading the title.
			waitFor("the question", () -> {
				idleFor(3);
				return title.equals(shadowOf(latestDialog()).getTitle().toString());
			});
			assertEquals("Go on with the other items?", message(latestDialog()));
			// The copy run answers yes (positive) and the move run answers no (negative), so only
			// the copy then takes c.txt into Dest.
			latestDialog().getButton(item == R.id.menu_copy ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor("the end", () -> !progress.isShowing());
			assertEquals(item == R.id.menu_copy, new File(dest, "c.txt").exists());
		}
		// The source c.txt survives both runs: a copy keeps it, and the move stopped before
		// reaching it.
		assertEquals("sea", read(new File(phone(), "c.txt")));
	}

	@Test
	public void theDestinationPaneRefusesACheckedFolderAndOpensNoFile() throws Exception {
		check("Docs");
		IntermediaryActivity chooser = chooser(main, page, R.id.menu_copy);
		PasteActivity paste = destination(chooser, "Dest");
		StorageFragment pane = page(paste);
		// Back from Dest returns the pane to the phone root, where the checked Docs is listed.
		paste.onBackPressed();
		waitFor("the way back", () -> position(pane, "Docs") >= 0);
		tap(pane, "Docs");
		assertEquals("A folder cannot go into itself.", ShadowToast.getTextOfLatestToast());
		// The refused folder leaves the pane where it was.
		assertEquals(phone().getPath(), pane.currentPath);
		// Remembers the last intent started, so the next check can show that tapping a file starts
		// nothing new.
		Intent last = shadowOf(paste).peekNextStartedActivity();
		tap(pane, "b.txt");
		assertSame(last, shadowOf(paste).peekNextStartedActivity());
		// One toast in all: the file tap showed none.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
