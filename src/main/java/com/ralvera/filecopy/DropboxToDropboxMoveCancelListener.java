/*
 * Cancel-button handler for the Dropbox-to-Dropbox move dialog, attached in
 * DropboxToDropboxMoveTask.onPreExecute. Lock release and the listing refresh run in the task's
 * onCancelled.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Handles the Cancel button. cancel(true) may interrupt the background thread, and the move loops
 * also poll isCancelled.
 */
class DropboxToDropboxMoveCancelListener implements DialogInterface.OnClickListener
{
	final DropboxToDropboxMoveTask task;
	
	DropboxToDropboxMoveCancelListener(final DropboxToDropboxMoveTask task)
	{
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		task.cancel(true);
	}
}
