/*
 * Confirms a delete by passing the selected positions to the dialog's target fragment, calling its
 * onActivityResult with RESULT_OK and the target request code.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

class DeleteConfirmListener implements DialogInterface.OnClickListener{
	private final ArrayList positions;
	final DeleteConfirmDialog dialog;

	DeleteConfirmListener(DeleteConfirmDialog dialog, ArrayList positions) {
		this.dialog = dialog;
		this.positions = positions;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.putIntegerArrayListExtra("positions", positions);
		// This needs setTargetFragment on the dialog beforehand; the result goes straight to that
		// fragment, not through the activity.
		this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), Activity.RESULT_OK, intent);
	}
	
}
