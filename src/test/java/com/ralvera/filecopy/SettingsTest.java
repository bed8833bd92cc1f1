/*
 * Checks three settings reached from the launcher's settings button: the switch that shows the
 * extension when renaming, unlinking Dropbox, and clearing the cache. Each test gets a fresh
 * launcher with DropboxUtil.api cleared. openSettings builds SettingsActivity from the intent that
 * button started, so each screen is reached the way a user reaches it. Renaming is checked after
 * the change, on a main page opened from the launcher.
 */
package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.ralvera.als.helpers.DropboxUtil;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Built before each test and fully torn down after it.
	 */
	private ActivityController<LauncherActivity> launcher;

	@Before
	public void startTheApp() {
		DropboxUtil.api = null; // a new start of the app signs in from its stored keys
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
	}

	@After
	public void closeLauncher() {
		launcher.pause().stop().destroy();
	}

	/** Taps the launcher's settings button and opens the screen it asks for. */
	private SettingsActivity openSettings() {
		launcher.get().findViewById(R.id.button_settings).performClick();
		// getNextStartedActivity removes the intent it returns, so a later openSettings sees only
		// its own tap.
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void renameShowsTheExtensionUntilItIsSwitchedOff() throws Exception {
		write(new File(phone(), "b.txt"), "bee");
		SettingsActivity settings = openSettings();
		CheckBoxPreference extension = (CheckBoxPreference) settings.findPreference("rename_file_ext");
		// The extension setting starts switched on, and one tap turns it off.
		assertTrue(extension.isChecked());
		tapPreference(settings, "rename_file_ext");
		assertFalse(extension.isChecked());

		// The main page is opened after the change, so the rename dialog it shows must reflect it.
		StorageFragment page = page(openFromLauncher(launcher.get(), 0).get());
		waitFor("the listing", () -> position(page, "b.txt") >= 0);
		longPress(page, "b.txt");
		actionBar(page, R.id.menu_rename);
		// With the extension switched off, the field shows only "b". Typing "c" still yields
		// c.txt, so the extension is put back when the name is saved.
		assertEquals("b", ((TextView) latestDialog().findViewById(R.id.edittext_input)).getText().toString());
		answer("c");
		waitFor("the new name", () -> new File(phone(), "c.txt").exists());
	}

	@Test
	public void unlinkingDropboxIsOfferedOnlyWhileLinked() {
		// Unlinking is offered only while Dropbox is linked, and nothing is linked at the start.
		assertFalse(openSettings().findPreference("dropbox_unlink").isEnabled());

		// Row 1's settings item links Dropbox; the launcher is paused and resumed before the link
		// is checked.
		LauncherTest.row(launcher.get(), 1).findViewById(R.id.item_settings).performClick();
		launcher.pause().resume();
		assertTrue(DropboxUtil.isLinked());
		SettingsActivity settings = openSettings();
		assertTrue(settings.findPreference("dropbox_unlink").isEnabled());
		tapPreference(settings, "dropbox_unlink");
		assertFalse(settings.findPreference("dropbox_unlink").isEnabled());
		assertFalse(DropboxUtil.isLinked());
		// Unlinking also empties the stored dropbox preferences.
		assertTrue(settings.getSharedPreferences("dropbox", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void clearingTheCacheKeepsOnlyTheImageCachesAndSaysSo() throws Exception {
		File cache = launcher.get().getExternalCacheDir();
		write(new File(cache, "download.zip"), "zip");
		write(new File(cache, "123/unzipped.txt"), "text");
		write(new File(cache, "images/a.jpg"), "jpg");
		write(new File(cache, "http/b.jpg"), "jpg");
		SettingsActivity settings = openSettings();
		tapPreference(settings, "clear_cache");
		assertFalse(new File(cache, "download.zip").exists());
		assertFalse(new File(cache, "123").exists());
		assertTrue(new File(cache, "images/a.jpg").exists());
		assertTrue(new File(cache, "http/b.jpg").exists());
		assertEquals("The cache is cleared.", message(latestDialog()));
		// answer(null) presses OK without typing, since this dialog has no text field.
		answer(null);
		assertFalse(latestDialog().isShowing());
	}
}
