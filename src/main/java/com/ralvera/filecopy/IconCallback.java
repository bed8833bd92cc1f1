/*
 * Callback interface that hands back a loaded icon Drawable along with the path it belongs to.
 */
package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;

public interface IconCallback {

	void onIconLoaded(Drawable icon, String path);
}
