/*
 * Stand-in for the Dropbox sign-in service: an OAuth 1 access token, as stored by the app.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
