package com.ralvera.filecopy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the app's name for a moment, then opens the launcher.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new Handler().postDelayed(new SplashLaunchRunnable(this), 1000);
	}
}
