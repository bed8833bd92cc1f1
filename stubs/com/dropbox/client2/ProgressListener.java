/*
 * Stand-in for the Dropbox SDK, working on a local folder: told how far an upload has got.
 */
package com.dropbox.client2;

/**
 * There is no progressInterval, which the real class uses to space its calls.
 */
public abstract class ProgressListener {

	/**
	 * Called after each block an upload writes: bytes written so far, out of total.
	 */
	public abstract void onProgress(long bytes, long total);
}
