/*
 * Thin static wrappers over android.util.Log so the app logs through one class. log and info both
 * write at info level; debug, warn and error write at their matching levels.
 */
package com.ralvera.als.helpers;

import android.util.Log;

/**
 * The app's log: every line goes to the Android log under the caller's tag.
 */
public class Logger {

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}

	public static void log(String tag, String message, Throwable error) {
		Log.i(tag, message, error);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
