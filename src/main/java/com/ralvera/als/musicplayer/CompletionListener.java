/*
 * Advances MusicPlayback to the next index when a file finishes. Past the last file, playAt
 * releases the player and stops.
 */
package com.ralvera.als.musicplayer;

import android.media.MediaPlayer;

/** Goes on to the next file of the playlist; also called after an error, so a file that fails is skipped. */
class CompletionListener implements MediaPlayer.OnCompletionListener {

	@Override
	public void onCompletion(MediaPlayer mp) {
		MusicPlayback.playAt(MusicPlayback.current + 1);
	}
}
