/*
 * Stand-in for the Dropbox sign-in service. Starting authentication counts as a successful
 * sign-in at once; finishAuthentication then hands out an OAuth 2 access token made on the spot.
 * The session is linked while it holds a token, whether made here or loaded by the app.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
	private String oauth2AccessToken;
	private AccessTokenPair accessTokenPair;
	private boolean authenticated = false;

	/**
	 * The keys are ignored, while the real session keeps them for sign-in.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair) {
	}

	public boolean isLinked() {
		return oauth2AccessToken != null || accessTokenPair != null;
	}

	public void startAuthentication(Context context) {
		authenticated = true;
		context.startActivity(new Intent(context, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public boolean authenticationSuccessful() {
		return authenticated;
	}

	/**
	 * Takes up the sign-in that startAuthentication began, so a second call makes no new token.
	 */
	public void finishAuthentication() {
		// Makes a token even when no sign-in was started, while the real call throws
		// IllegalStateException in that case.
		authenticated = false;
		oauth2AccessToken = UUID.randomUUID().toString();
	}

	public void unlink() {
		oauth2AccessToken = null;
		accessTokenPair = null;
		authenticated = false;
	}

	public String getOAuth2AccessToken() {
		return oauth2AccessToken;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void setOAuth2AccessToken(String accessToken) {
		oauth2AccessToken = accessToken;
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}
}
