/*
 * Cancel button handler for the new-folder dialog; it does nothing, so no result is sent to the
 * target fragment.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class NewFolderCancelListener implements DialogInterface.OnClickListener {
	final NewFolderDialogFragment fragment;
	
	NewFolderCancelListener(NewFolderDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing else to do.
	}
}
