/*
 * Builds a playlist from the audio files in the current Dropbox folder in the background and
 * starts MusicPlayback on it, with a loading dialog shown until the task finishes.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.musicplayer.MusicPlayback;
import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.ProgressDialogs;

import java.util.ArrayList;
import java.util.List;

// Play Music

class PlayMusicTask extends AsyncTask<Integer, List<StorageClass>, Void> {

	private ProgressDialog dialog;
	final DropboxBrowserFragment owner;

	PlayMusicTask(DropboxBrowserFragment dropboxBrowserFragment) {
		owner = dropboxBrowserFragment;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialogs.create(owner.appContext, "",
				owner.getStringSafe(R.string.loading));
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Integer... position) {
		final List<String> musicUrls = new ArrayList<String>();
		String path = null;
		int startPosition = 0;
		// Each audio entry's media URL is added in list order, and an entry whose URL fails is
		// skipped. startPosition follows the clicked entry: for items [a.mp3, folder, b.mp3] and
		// position 2, the URLs are [a, b] and playback starts at 1.
		for (final StorageClass entry : owner.items) {
			if (FileIcon.isAudio(entry.id)) {
				try {
					musicUrls.add(DropboxUtil.api.media(entry.description, false).url);
				} catch (com.dropbox.client2.exception.DropboxException e) {
					e.printStackTrace();
				}
				if (owner.items.get(position[0]).description.equals(entry.description)) {
					startPosition = Math.max(musicUrls.size() - 1, 0);
				}
			}
		}
		path = owner.currentPath;

		// The playlist is named after the last path segment, e.g. "/Music/Rock" gives "Rock",
		// while the root keeps "/".
		MusicPlayback.setPlaylistName(path.equals("/") ? path : path.substring(path
				.lastIndexOf('/') + 1));
		MusicPlayback.setDeviceUid(null);
		MusicPlayback.play(owner.appContext, musicUrls
				.toArray(new String[musicUrls.size()]), startPosition);
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		dialog.dismiss();
		super.onPostExecute(result);
	}
}
