package com.ralvera.filecopy;

import java.util.List;

public interface LocalFragmentListener {
	/**
	 * FileBrowserFragment sends action 1 for copy and 2 for move; selectedItems holds
	 * StorageClass entries.
	 */
	public abstract void onTransferRequested(int action, String sourcePath, List selectedItems);

}
