/*
 * Starts the player once prepareAsync finishes; playAt relies on this because it never calls start
 * itself.
 */
package com.ralvera.als.musicplayer;

import android.media.MediaPlayer;

/** Starts playing once the player has prepared its file. */
class PreparedListener implements MediaPlayer.OnPreparedListener {

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
}
