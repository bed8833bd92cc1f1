/*
 * Builds the settings screen from an XML resource after seeding the password preferences from the
 * stored password for this drive. Change listeners on the name, the protection switch and the
 * password field keep the screen in step, and a Save button in the list footer hands the work to
 * SaveSettingsTask. showMessage and maskPassword are helpers for those classes.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Button;

import com.ralvera.als.helpers.ApiClient;

/**
 * A drive's name and password protection. Started with the extras "device_uid" and
 * "service_address_v4"; saving ends it with RESULT_OK, or 1 when the drive refused.
 */
public class DeviceNameAndSecurityActivity extends PreferenceActivity {

	Context context;
	SharedPreferences preferences;
	ApiClient session;
	/**
	 * The drive's uid, used as the SharedPreferences key that holds its password in Base64.
	 */
	String passwordKey;
	String ip;

	EditTextPreference deviceNamePreference;
	CheckBoxPreference passwordEnabledPreference;
	PreferenceCategory securityCategory;
	EditTextPreference passwordPreference;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		session = new ApiClient(this);
		passwordKey = getIntent().getStringExtra("device_uid");
		ip = getIntent().getStringExtra("service_address_v4");

		// The fields start from the password this drive is reached with.
		String password = new String(Base64.decode(preferences.getString(passwordKey, ""), Base64.NO_WRAP));
		// Written before addPreferencesFromResource so the inflated checkbox and password field
		// load these values; the checkbox is on exactly when the stored password decodes to
		// non-empty text.
		preferences.edit().putBoolean("pref_password_enabled", password.length() > 0)
				.putString("pref_device_password", password).commit();
		addPreferencesFromResource(R.xml.device_name_and_security);

		deviceNamePreference = (EditTextPreference) findPreference("pref_device_name");
		passwordEnabledPreference = (CheckBoxPreference) findPreference("pref_password_enabled");
		securityCategory = (PreferenceCategory) findPreference("pref_security");
		passwordPreference = (EditTextPreference) findPreference("pref_device_password");

		// Summaries show the current name and a masked password, never the password text itself.
		deviceNamePreference.setSummary(deviceNamePreference.getText());
		passwordPreference.setSummary(maskPassword(passwordPreference.getText()));
		// When protection is off the password field is hidden, leaving only the switch in the
		// security category.
		if (!passwordEnabledPreference.isChecked())
			securityCategory.removePreference(passwordPreference);

		deviceNamePreference.setOnPreferenceChangeListener(new DeviceNameChangeListener(this));
		passwordEnabledPreference.setOnPreferenceChangeListener(new PasswordEnabledChangeListener(this));
		passwordPreference.setOnPreferenceChangeListener(new PasswordChangeListener(this));

		Button saveButton = new Button(this);
		saveButton.setText(R.string.save);
		saveButton.setOnClickListener(new SaveClickListener(this));
		getListView().addFooterView(saveButton);
	}

	void save() {
		// A new SaveSettingsTask is made on each save, since an AsyncTask instance can be executed
		// only once.
		new SaveSettingsTask(this).execute();
	}

	/**
	 * One asterisk per character, so the summary shows only the length: a password of 5 characters
	 * gives *****.
	 */
	String maskPassword(String password) {
		StringBuilder masked = new StringBuilder();
		for (int i = 0; i < password.length(); i++)
			masked.append('*');
		return masked.toString();
	}

	void showMessage(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, new DialogCancelListener(this)).show();
	}
}
