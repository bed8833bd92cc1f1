package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * Sets the controller's cancelled flag first, then cancels the task with interruption.
 */
class PositiveCancelListener implements DialogInterface.OnClickListener {

	final MoveTask task;
	
	PositiveCancelListener(MoveTask task){
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.controller.setCancelled(true);
		task.cancel(true);
	}
	
}
