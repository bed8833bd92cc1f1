/*
 * Stand-in for the Dropbox sign-in screen: it closes at once, so the app is paused and resumed
 * as it is around a real sign-in, and then finishes the authentication.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
