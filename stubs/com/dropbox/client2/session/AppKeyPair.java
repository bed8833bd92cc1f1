/*
 * Stand-in for the Dropbox sign-in service: the app's keys, which the stand-in does not check.
 */
package com.dropbox.client2.session;

public class AppKeyPair {

	/**
	 * Keeps neither value, so there are no key and secret fields as in the real class.
	 */
	public AppKeyPair(String key, String secret) {
	}
}
