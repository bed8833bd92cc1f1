/*
 * Holds the DropboxToLocalMoveTask whose progress dialog shows this button, so the task can be
 * cancelled from that dialog.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Handles the Cancel button. cancel(true) may interrupt the background thread, and the copy loops
 * also poll isCancelled.
 */
class DropboxToLocalMoveCancelListener implements DialogInterface.OnClickListener
{
	final DropboxToLocalMoveTask task;
	
	DropboxToLocalMoveCancelListener(final DropboxToLocalMoveTask task)
	{
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		task.cancel(true);
	}
}
