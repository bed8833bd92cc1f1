/*
 * Exercises the drive settings screens under Robolectric against a local drive server started for
 * each test. openSettings starts that server with a password and a settings file, announces it to
 * a launcher, follows the row's settings icon and returns the NextDriveConfigureActivity it
 * launches. Every controller goes into screens so close() can tear them down after the server
 * stops. Tests then read preference summaries, tap rows through UserSteps, and often confirm what
 * was saved by calling the drive's API directly at the recorded address.
 */
package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ListView;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nextdrive.DriveStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveSettingsTest {
	/**
	 * Two networks, one open ([ESS]) and one secured (WPA2); the tests look the first up under the
	 * key ending 01 and the second under the key ending 02.
	 */
	static final String NETWORKS = "network.1=Cafe,[ESS]\nnetwork.2=Home,[WPA2-PSK-CCMP]\n";
	/**
	 * Adds a joined network to NETWORKS, so the screen opens with the client on and Home
	 * configured, though the drive reports it as not connected until enableNetwork is called.
	 */
	static final String JOINED = NETWORKS + "wifi.ssid=Home\nwifi.security=wpapsk\nwifi.bssid=02:00:00:00:00:02\n";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Every controller built in a test, kept so close() can pause, stop and destroy each one.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * Address of the drive under test, kept for direct API calls and for checking the intent that
	 * openName sees.
	 */
	private String address;

	@After
	public void close() {
		DriveStandIn.stop();
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
	}

	/** Serves a drive with these settings and opens its settings from the launcher row's icon. */
	private NextDriveConfigureActivity openSettings(String password, String settings) throws Exception {
		// Each call uses fresh temporary folders for the drive's files and its settings file; the
		// returned port completes the local address.
		int port = DriveStandIn.start(temp.newFolder(), password, write(temp.newFile(), settings));
		return openSettings("127.0.0.1:" + port);
	}

	private NextDriveConfigureActivity openSettings(String address) throws Exception {
		this.address = address;
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		screens.add(launcher);
		// Feeding an announcement packet makes the launcher list drive nd-1, named Office, at this
		// address; row 1 is where the test expects it to appear.
		launcher.get().handlePacket(DriveStandIn.announcement("nd-1", "Office", address, 0));
		LauncherTest.row(launcher.get(), 1).findViewById(R.id.item_settings).performClick();
		// The icon starts the settings for a result with request code 1 and the storage as a
		// parcelable extra; the same intent is then used to build the settings screen.
		ShadowActivity.IntentForResult started = shadowOf(launcher.get()).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals("nd-1", ((StorageClass) started.intent.getParcelableExtra("storage")).label);
		return open(NextDriveConfigureActivity.class, started.intent);
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	/**
	 * String.valueOf turns a null summary into the text null instead of throwing, so assertions
	 * fail with a readable value.
	 */
	private static String summary(PreferenceActivity screen, String key) {
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	private static boolean loaded(NextDriveConfigureActivity screen) {
		// A null dialog means loading has not begun; a dialog that exists and is no longer showing
		// means the first load has finished.
		return screen.loadingDialog != null && !screen.loadingDialog.isShowing();
	}

	private static int networks(NextDriveConfigureActivity screen) {
		// Counts the rows in the wifi_networks category, one per network the drive reported.
		return ((PreferenceCategory) screen.findPreference("wifi_networks")).getPreferenceCount();
	}

	private void waitForResult(Activity screen) {
		// isFinishing turns true once the screen has called finish, which is when its result is
		// set.
		waitFor("the screen to close", () -> screen.isFinishing());
	}

	@Test
	public void showsTheDrivesNameVersionAndFreeSpace() throws Exception {
		NextDriveConfigureActivity screen = openSettings("", "");
		waitFor("the drive's information", () -> loaded(screen));
		assertEquals("NextDrive", summary(screen, "device_name"));
		assertEquals("1.0", summary(screen, "device_version"));
		// The free space must read as a number with an optional unit prefix and B, e.g. 1.5 GB or
		// 512 B.
		assertTrue(summary(screen, "device_storage"), summary(screen, "device_storage").matches("[0-9.,]+ [kMGT]?B"));
		// With no Wi-Fi settings the client starts off and the row for a configured network is
		// absent.
		assertFalse(((CheckBoxPreference) screen.findPreference("wifi_enabled")).isChecked());
		assertNull(screen.findPreference("wifi_config"));
	}

	@Test
	public void switchingTheClientOnListsTheNetworksAndAnOpenOneJoinsAtOnce() throws Exception {
		NextDriveConfigureActivity screen = openSettings("", NETWORKS);
		waitFor("the screen", () -> loaded(screen));
		tapPreference(screen, "wifi_enabled");
		waitFor("the networks", () -> networks(screen) == 2);
		assertEquals("Cafe", screen.findPreference("02:00:00:00:00:01").getTitle().toString());
		assertEquals("Home", screen.findPreference("02:00:00:00:00:02").getTitle().toString());

		// Cafe is open, so tapping it saves the choice without a password question and closes the
		// screen; the drive is then asked directly to confirm the saved SSID.
		tapPreference(screen, "02:00:00:00:00:01");
		waitForResult(screen);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("Cafe", shadowOf(screen).getResultIntent().getStringExtra("ssid"));
		assertEquals("Cafe", new DeviceInfoService().getWifiConfig(new ApiClient(screen), "nd-1", address).ssid);
	}

	@Test
	public void aSecuredNetworkJoinsAfterItsPassword() throws Exception {
		NextDriveConfigureActivity screen = openSettings("", NETWORKS);
		waitFor("the screen", () -> loaded(screen));
		tapPreference(screen, "wifi_enabled");
		waitFor("the networks", () -> networks(screen) == 2);
		// Home is secured, so a dialog titled with its SSID asks for the password and the screen
		// stays open until it is answered.
		tapPreference(screen, "02:00:00:00:00:02");
		assertEquals("Home", shadowOf(latestDialog()).getTitle().toString());
		assertFalse(screen.isFinishing());
		answer("homepass1");
		waitForResult(screen);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("Home", shadowOf(screen).getResultIntent().getStringExtra("ssid"));
		// The drive's stored security type confirms that the password path was taken.
		assertEquals("wpapsk", new DeviceInfoService().getWifiConfig(new ApiClient(screen), "nd-1", address).security);
	}

	@Test
	public void theStatusIsAskedAgainAndSwitchingOffLeavesTheNetwork() throws Exception {
		NextDriveConfigureActivity screen = openSettings("", JOINED);
		waitFor("the networks", () -> loaded(screen) && networks(screen) == 2);
		assertEquals("Home", summary(screen, "wifi_config"));
		assertTrue(((CheckBoxPreference) screen.findPreference("wifi_enabled")).isChecked());
		// The drive starts configured for Home but not connected.
		assertEquals("Not connected", summary(screen, "wifi_status"));

		Thread.sleep(1000); // the first status is in
		// Connecting through the drive's API, not through the screen, shows that the screen keeps
		// asking for the status.
		new WifiCommands().enableNetwork(new ApiClient(screen), "nd-1", address);
		waitFor("the connection", () -> summary(screen, "wifi_status").equals("Home"));
		// The network's own row also reports the connection.
		assertEquals("Connected", summary(screen, "02:00:00:00:00:02"));

		// Switching off updates the status and removes the configured-network row at once; the
		// network list only empties after the drive answers and the loading dialog closes.
		tapPreference(screen, "wifi_enabled");
		assertEquals("Not connected", summary(screen, "wifi_status"));
		assertNull(screen.findPreference("wifi_config"));
		waitFor("the networks to go", () -> networks(screen) == 0 && !screen.loadingDialog.isShowing());
		// The drive itself reports that it left the network.
		assertEquals("DISCONNECTED", new WifiCommands().getWifiStatus(new ApiClient(screen), "nd-1", address).state);

		// Switching back on restores the row at once and reconnects to Home without further input.
		tapPreference(screen, "wifi_enabled");
		assertNotNull(screen.findPreference("wifi_config"));
		waitFor("the connection", () -> networks(screen) == 2 && summary(screen, "wifi_status").equals("Home"));
	}

	@Test
	public void aDriveThatDoesNotAnswerOrFailsToSaveTellsTheUser() throws Exception {
		// Nothing is expected to answer at this address, so the screen closes itself with the
		// Wi-Fi toast.
		NextDriveConfigureActivity gone = openSettings("127.0.0.1:1");
		waitForResult(gone);
		assertEquals("Wi-Fi is not connected.", ShadowToast.getTextOfLatestToast());

		NextDriveConfigureActivity screen = openSettings("", JOINED);
		waitFor("the networks", () -> loaded(screen) && networks(screen) == 2);
		// Stopping the server after the list is loaded makes the next save fail; the screen shows
		// an error dialog and stays open.
		DriveStandIn.stop();
		tapPreference(screen, "02:00:00:00:00:01");
		waitFor("the message", () -> latestDialog() != null && latestDialog().isShowing()
				&& "The settings could not be saved.".equals(message(latestDialog())));
		assertFalse(screen.isFinishing());
	}

	/** Waits for the drive's password question (not the loading dialog, nor the question answered before). */
	private static void passwordQuestion(android.app.AlertDialog answered) {
		// The identity comparison is what tells a repeated question apart, since a second question
		// carries the same title as the first.
		waitFor("the password question", () -> latestDialog() != null && latestDialog() != answered && latestDialog().isShowing()
				&& "Password of the drive".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
	}

	@Test
	public void aLockedDriveAsksItsPasswordKeepsItAndLoads() throws Exception {
		NextDriveConfigureActivity screen = openSettings("secret99", "");
		// Passing null accepts the first question shown.
		passwordQuestion(null);
		android.app.AlertDialog first = latestDialog();
		answer("wrong");
		// A wrong answer makes the drive ask again with a new dialog.
		passwordQuestion(first);
		answer("secret99");
		waitFor("the drive's information", () -> loaded(screen));
		assertEquals("NextDrive", summary(screen, "device_name"));
		// The accepted password is kept in the default shared preferences under the drive's label,
		// Base64-encoded without line breaks.
		assertEquals("secret99", new String(Base64.decode(
				PreferenceManager.getDefaultSharedPreferences(screen).getString("nd-1", ""), Base64.NO_WRAP)));
	}

	/** Taps the settings row "Name and security" and opens the screen it asks for. */
	private DeviceNameAndSecurityActivity openName(NextDriveConfigureActivity screen) {
		tapPreference(screen, "device_name");
		// The settings screen starts this screen for a result with request code 1, passing the
		// drive's address and uid as extras.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(address, started.intent.getStringExtra("service_address_v4"));
		assertEquals("nd-1", started.intent.getStringExtra("device_uid"));
		return open(DeviceNameAndSecurityActivity.class, started.intent);
	}

	private static void save(DeviceNameAndSecurityActivity name) {
		ListView list = name.getListView();
		// Clicks the last row of the list adapter, which these tests use as the save action;
		// getView builds the row directly instead of relying on layout.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	@Test
	public void theNameAndAPasswordOfAtLeastEightAreSaved() throws Exception {
		NextDriveConfigureActivity screen = openSettings("", "");
		waitFor("the screen", () -> loaded(screen));
		DeviceNameAndSecurityActivity name = openName(screen);
		assertEquals("NextDrive", summary(name, "pref_device_name"));
		// An empty name is refused with a message dialog; the name is then replaced with Studio.
		typeInto(name, "pref_device_name", "");
		assertEquals("Enter a name for the drive.", message(latestDialog()));
		typeInto(name, "pref_device_name", "Studio");
		assertEquals("Studio", summary(name, "pref_device_name"));

		assertNull(name.findPreference("pref_device_password"));
		// The password row exists only while protection is switched on.
		tapPreference(name, "pref_password_enabled");
		assertNotNull(name.findPreference("pref_device_password"));
		// Saving with protection on and no password is refused, as is a five-character password,
		// which also clears the field.
		save(name);
		assertEquals("The password needs at least 8 characters.", message(latestDialog()));
		typeInto(name, "pref_device_password", "short");
		assertEquals("The password needs at least 8 characters.", message(latestDialog()));
		assertEquals("", ((android.preference.EditTextPreference) name.findPreference("pref_device_password")).getText());
		typeInto(name, "pref_device_password", "longsecret");
		// The summary masks the password with one asterisk per character: ten for longsecret.
		assertEquals("**********", summary(name, "pref_device_password"));
		save(name);
		waitForResult(name);
		assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());

		// Handing RESULT_OK back to the settings screen makes it reload; the drive now has a
		// password, so the question appears first.
		shadowOf(screen).receiveResult(name.getIntent(), Activity.RESULT_OK, null);
		passwordQuestion(null);
		answer("longsecret");
		waitFor("the new name", () -> loaded(screen) && summary(screen, "device_name").equals("Studio"));
		// A client with another uid must now be refused, which shows that the new password
		// protects the drive.
		try {
			new NextDriveApi().getNextDriveInfo(new ApiClient(screen), "someone-else", address);
			fail("the drive is open");
		} catch (ApiException refused) {
		}
	}

	@Test
	public void protectionOffHidesThePasswordAndAFailedSaveIsReported() throws Exception {
		// Storing the encoded password beforehand lets the screen load without asking for it.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("nd-1", Base64.encodeToString("secret99".getBytes(), Base64.NO_WRAP)).commit();
		NextDriveConfigureActivity screen = openSettings("secret99", "");
		waitFor("the screen", () -> loaded(screen));
		DeviceNameAndSecurityActivity name = openName(screen);
		// Eight asterisks, one per character of the stored password.
		assertEquals("********", summary(name, "pref_device_password"));
		tapPreference(name, "pref_password_enabled");
		assertNull(name.findPreference("pref_device_password"));
		save(name);
		waitForResult(name);
		assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
		// With protection off, a client with another uid can read the drive's name again.
		assertEquals("NextDrive", new NextDriveApi().getNextDriveInfo(new ApiClient(screen), "someone-else", address).name);

		DeviceNameAndSecurityActivity again = openName(screen);
		// With the server stopped the save fails and the screen closes with result code 1 instead
		// of RESULT_OK; passing that code to the settings screen shows the error dialog.
		DriveStandIn.stop();
		save(again);
		waitForResult(again);
		assertEquals(1, shadowOf(again).getResultCode());
		shadowOf(screen).receiveResult(again.getIntent(), 1, null);
		assertEquals("The settings could not be saved.", message(latestDialog()));
	}

	@Test
	public void switchingTheClientOnOrOffWhileTheDriveIsGoneSaysSo() throws Exception {
		// Runs once with the client off and once with it on, so both switching directions are
		// tried against a stopped drive.
		for (String config : new String[] { NETWORKS, JOINED }) {
			NextDriveConfigureActivity screen = openSettings("", config);
			waitFor("the screen", () -> loaded(screen));
			DriveStandIn.stop();
			tapPreference(screen, "wifi_enabled");
			waitFor("the message", () -> latestDialog() != null && latestDialog().isShowing()
					&& "The settings could not be saved.".equals(message(latestDialog())));
			// Without dismissing, the next round's wait could pass on this dialog before the new
			// one appears, since both carry the same message.
			latestDialog().dismiss();
		}
	}
}
