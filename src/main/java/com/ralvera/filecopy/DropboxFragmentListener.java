/*
 * Callbacks the Dropbox browser needs from its host activity: load requests and operations on
 * checked entries.
 */
package com.ralvera.filecopy;

import java.util.List;

public interface DropboxFragmentListener {
	public void onRequestLoad();

	public void onOperation(int requestIndex, String path, List checkedItems);
}
