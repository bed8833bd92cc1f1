package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Sets the aborted flag, not the cancelled one, then cancels the task with interruption.
 */
class NegativeCancelListener implements DialogInterface.OnClickListener {

	final MoveTask task;
	
	NegativeCancelListener(MoveTask task){
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.controller.setAborted(true);
		task.cancel(true);
	}
	
}
