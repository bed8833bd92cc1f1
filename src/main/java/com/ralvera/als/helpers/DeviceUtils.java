/*
 * Android API-level checks that callers use to pick features by the running platform version.
 */
package com.ralvera.als.helpers;

import android.os.Build;

public class DeviceUtils {

	/**
	 * Honeycomb is API level 11.
	 */
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * AAC and FLAC files play from Android 3.1 on.
	 */
	public static boolean supportsExtendedAudio() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
}
