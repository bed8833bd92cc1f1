package com.ralvera.filecopy;

import android.content.Context;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.xml.Authentication;
import com.ralvera.als.xml.AuthenticationParser;
import com.ralvera.als.xml.ChallengeResponse;
import com.ralvera.als.xml.ChallengeResponseParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import optiga.ChipLibrary;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Checks that a drive is genuine: the drive hands over its security chip's certificate and
 * answers a challenge, and the chip maker's library verifies both. A drive that fails closes the
 * main screen.
 */
public class Optiga {
	static final String logTag = "Optiga";

	Context context;
	ApiClient client;
	/** The drive's uid. */
	String user;
	/** The drive's address. */
	String password;
	/** The chip's slot that holds the certificate. */
	int deviceSlot = 0;

	Optiga(Context context, ApiClient client, String uid, String ip) {
		this.context = context;
		this.client = client;
		this.user = uid;
		this.password = ip;
	}

	void startAuthentication() {
		new OptigaAuthTask(this).execute(new Void[0]);
	}

	Authentication requestOdc(String uid, String ip, int slot)
			throws ApiException, IOException, XmlPullParserException {
		Map params = new HashMap();
		params.put("command_type", "optiga");
		params.put("sub_command_type", "get_odc");
		params.put("slot", String.valueOf(slot));
		return (Authentication) client.request(uid, "http://(ip)/nextdrive.api".replace("(ip)", ip), params,
				new AuthenticationParser());
	}

	ChallengeResponse requestChallengeResponse(String uid, String ip, int slot, String challenge)
			throws ApiException, IOException, XmlPullParserException {
		Map params = new HashMap();
		params.put("command_type", "optiga");
		params.put("sub_command_type", "get_challenge_response");
		params.put("slot", String.valueOf(slot));
		params.put("challenge", challenge);
		return (ChallengeResponse) client.request(uid, "http://(ip)/nextdrive.api".replace("(ip)", ip), params,
				new ChallengeResponseParser());
	}

	static void setUidOdc(String uid, String certificate) {
		ChipLibrary.setUidOdc(uid, certificate);
	}

	static int verifyOdc() {
		return ChipLibrary.verifyOdc();
	}

	static String getChallenge() {
		return ChipLibrary.getChallenge();
	}

	static int authenticate(String macResponse, String zResponse) {
		return ChipLibrary.authenticate(macResponse, zResponse);
	}

	static void deinit() {
		ChipLibrary.deinit();
	}
}
