package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.xml.DeviceInfo;
import com.ralvera.als.xml.StorageInfo;
import com.ralvera.als.xml.WifiConfig;

import java.util.List;
import java.util.Timer;

/**
 * A drive's settings: its name, firmware and free space, and its Wi-Fi client (on or off, the
 * network it joins, the networks it sees and its connection). Started for the drive in the extra
 * "storage"; connecting to a network ends it with RESULT_OK and the network in the extra "ssid".
 */
public class NextDriveConfigureActivity extends PreferenceActivity {
	/** How long the connection status stays before it is asked again. */
	private static final long REFRESH_DELAY = 5000;

	Context context;
	SharedPreferences preferences;
	ApiClient apiClient;
	String deviceUid;
	String serviceAddress;
	ProgressDialog loadingDialog;
	Handler handler;

	PreferenceGroup mainGroup;
	Preference wifiPreference;
	Preference statusPreference;
	PreferenceCategory networkCategory;
	Preference networkPreference;

	private CheckBoxPreference wifiClientPreference;
	private DeviceInfo deviceInfo;
	private List storageList;
	private WifiConfig wifiConfig;
	private Timer timer;
	private RefreshTimerTask refreshTask;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.nextdrive_configure);

		StorageClass storage = (StorageClass) getIntent().getParcelableExtra("storage");
		deviceUid = storage.label;
		serviceAddress = storage.description;
		context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		apiClient = new ApiClient(this);
		handler = new ConfigureMessageHandler(this);
		timer = new Timer();

		mainGroup = (PreferenceGroup) findPreference("wifi_client");
		wifiClientPreference = (CheckBoxPreference) findPreference("wifi_enabled");
		wifiPreference = findPreference("wifi_config");
		statusPreference = findPreference("wifi_status");
		networkCategory = (PreferenceCategory) findPreference("wifi_networks");
		networkPreference = findPreference("wifi_network");

		findPreference("device_name").setOnPreferenceClickListener(new OpenDeviceNameListener(this));
		wifiClientPreference.setOnPreferenceChangeListener(new WifiToggleListener(this));

		new LoadDriveInfoTask(this).execute();
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		timer = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			reload();
		} else if (requestCode == 1 && resultCode == 1) {
			showMessage("", getString(R.string.save_config_error));
		}
	}

	void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@SuppressWarnings("deprecation")
	void showDeviceInfo() {
		findPreference("device_name").setSummary(deviceInfo.name);
		findPreference("device_version").setSummary(deviceInfo.version);
		// The name field of DeviceNameAndSecurityActivity shows what is stored under its key.
		preferences.edit().putString("pref_device_name", deviceInfo.name).commit();
		new LoadStorageListTask(this).execute();
	}

	void setStorageList(List storageList) {
		this.storageList = storageList;
	}

	@SuppressWarnings("deprecation")
	void showStorageList() {
		String free = "";
		for (Object storage : storageList) {
			if (free.length() > 0)
				free += ", ";
			free += FileUtil.formatSize(this, Long.parseLong(((StorageInfo) storage).freeSpace));
		}
		findPreference("device_storage").setSummary(free);
		new LoadWifiConfigTask(this).execute();
	}

	void setWifiConfig(WifiConfig wifiConfig) {
		this.wifiConfig = wifiConfig;
	}

	void showWifiConfig() {
		if (wifiConfig.ssid != null)
			wifiPreference.setSummary(wifiConfig.ssid);
		else
			wifiPreference.setSummary(R.string.network_not_selected);
		new LoadSavedNetworksTask(this).execute();
	}

	/**
	 * The drive's configured networks end the loading: the client shows as on when it has one.
	 */
	void onNetworksLoaded(List networks) {
		wifiClientPreference.setChecked(!networks.isEmpty());
		if (wifiClientPreference.isChecked()) {
			networkCategory.addPreference(networkPreference);
			mainGroup.addPreference(wifiPreference);
		} else {
			networkCategory.removePreference(networkPreference);
			mainGroup.removePreference(wifiPreference);
		}
		refreshNetworks();
	}

	/**
	 * Asks for the drive's password, as the browser does, and loads again with it.
	 */
	void onApiError() {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_single_input, null);
		EditText passwordInput = (EditText) dialogView.findViewById(R.id.edittext_input);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(R.string.enter_wifi_password).setView(dialogView)
				.setPositiveButton(R.string.ok, new SavePasswordListener(this, passwordInput))
				.setNegativeButton(R.string.cancel, new FinishActivityListener(this)).show();
	}

	void onLoadFailed() {
		onApiError();
	}

	void reload() {
		new LoadDriveInfoTask(this).execute();
	}

	void enableWifi() {
		new EnableNetworkTask(this).execute();
	}

	void disableWifi() {
		statusPreference.setSummary(R.string.not_connected);
		new DisableNetworkTask(this).execute();
	}

	void onSettingsSaved() {
		refreshNetworks();
	}

	/**
	 * Lists the networks the drive sees while its client is on; the status follows.
	 */
	void refreshNetworks() {
		if (wifiClientPreference.isChecked())
			new ScanNetworksTask(this).execute();
		else
			refresh();
	}

	void onScanFinished() {
		refresh();
	}

	/**
	 * Asks the drive for its connection status.
	 */
	void refresh() {
		new LoadWifiStatusTask(this).execute();
	}

	/**
	 * Asks for the status again after a while; one request waits at a time.
	 */
	void onStatusLoaded() {
		if (timer == null)
			return;
		if (refreshTask != null)
			refreshTask.cancel();
		refreshTask = new RefreshTimerTask(this);
		timer.schedule(refreshTask, REFRESH_DELAY);
	}

	void showPasswordDialog(String ssid, String security, String bssid) {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_single_input, null);
		EditText passwordInput = (EditText) dialogView.findViewById(R.id.edittext_input);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(ssid).setView(dialogView)
				.setPositiveButton(R.string.ok, new ConnectListener(this, bssid, ssid, passwordInput, security))
				.setNegativeButton(R.string.cancel, new ConfigureCancelListener(this)).show();
	}

	void connectNetwork(String bssid, String ssid, String passphrase, String security) {
		connect(ssid, security, passphrase, bssid);
	}

	/**
	 * Sets the network on the drive's client, then has the drive apply it.
	 */
	void connect(String ssid, String security, String passphrase, String bssid) {
		new ConnectNetworkTask(this).execute(ssid, security, passphrase, bssid);
		new ApplyConfigTask(this).execute();
	}

	void showMessage(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, new ConfigureDismissListener(this)).show();
	}
}
