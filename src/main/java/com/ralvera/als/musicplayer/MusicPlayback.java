/*
 * Keeps one shared, static MediaPlayer and playlist. play stores the list and calls playAt, which
 * releases the old player, builds a new one for the chosen path and prepares it asynchronously.
 * PreparedListener starts playback once the player is ready, and CompletionListener calls playAt
 * with the next index, so the list plays through with no further calls. setDeviceUid must be
 * called before play for drive URLs to carry basic auth.
 */
package com.ralvera.als.musicplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Plays a list of local files or http URLs one after another with a single MediaPlayer. */
public class MusicPlayback {

	private static MediaPlayer	player;
	private static Context		appContext;
	private static String[]		playlist;
	/**
	 * The index of the playing path. It is package-visible so CompletionListener can compute the
	 * next one.
	 */
	static int					current;
	private static String		playlistName;
	private static String		deviceUid;

	/** The playlist's title: the name of the folder it comes from. */
	public static void setPlaylistName(String name) {
		playlistName = name;
	}

	/** The drive whose password authenticates http paths; null for phone and Dropbox paths. */
	public static void setDeviceUid(String uid) {
		deviceUid = uid;
	}

	/** Stops what is playing and plays paths[index], then the paths after it in order. */
	public static synchronized void play(Context context, String[] paths, int index) {
		// Keeping the application context lets later playAt calls from listener callbacks outlive
		// the calling activity.
		appContext = context.getApplicationContext();
		playlist = paths;
		playAt(index);
	}

	static synchronized void playAt(int index) {
		// The previous player is always released first, even when the index is out of range, so
		// stepping past the end stops playback.
		if (player != null) {
			player.release();
			player = null;
		}
		if (index < 0 || index >= playlist.length)
			return;
		current = index;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new PreparedListener());
		player.setOnCompletionListener(new CompletionListener());
		try {
			String path = playlist[index];
			// Only http and https paths get headers; anything else goes to the player as a file
			// path.
			if (path.startsWith("http://") || path.startsWith("https://")) {
				Map<String, String> headers = new HashMap<String, String>();
				// Without a uid, URLs are requested with no Authorization header.
				if (deviceUid != null)
					headers.put("Authorization", "Basic " + authorization());
				player.setDataSource(appContext, Uri.parse(path), headers);
			} else {
				player.setDataSource(path);
			}
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// A path that cannot be set as the data source is skipped by recursing. For example,
			// with three paths and a bad one at index 1, playback goes on with index 2; a bad last
			// path ends the list.
			playAt(index + 1);
		}
	}

	// The drive's password is kept Base64 encoded under its uid; the user name is always "userid".
	private static String authorization() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		String password = new String(Base64.decode(prefs.getString(deviceUid, ""), Base64.NO_WRAP));
		return Base64.encodeToString(("userid:" + password).getBytes(), Base64.NO_WRAP);
	}
}
