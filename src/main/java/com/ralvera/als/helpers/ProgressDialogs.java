/*
 * A factory for the task dialogs. create makes a non-cancelable spinner dialog with a title and
 * message. createProgress builds on it with a horizontal bar capped at 100, matching the percent
 * values ApiClient sends in arg1.
 */
package com.ralvera.als.helpers;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The task dialogs: a spinner, or a bar from 0 to 100. The caller adds its buttons and shows it.
 */
public class ProgressDialogs {

	public static ProgressDialog create(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Back presses and outside touches do not dismiss it, so the caller's buttons are the only
		// way out.
		dialog.setCancelable(false);
		return dialog;
	}

	public static ProgressDialog createProgress(Context context, String title, String message) {
		ProgressDialog dialog = create(context, title, message);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		return dialog;
	}
}
