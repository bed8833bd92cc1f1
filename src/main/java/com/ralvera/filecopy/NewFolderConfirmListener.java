/*
 * Confirm button handler that returns the typed folder name to the fragment that asked for it.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

class NewFolderConfirmListener implements DialogInterface.OnClickListener {
	final NewFolderDialogFragment fragment;
	private final EditText nameInput;
	
	NewFolderConfirmListener(
			NewFolderDialogFragment fragment,
			EditText nameInput ) {
		this.fragment = fragment;
		this.nameInput = nameInput;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent result = new Intent();
		result.putExtra("name", nameInput.getText().toString());
		
		// Calls onActivityResult on the target fragment directly, so setTargetFragment must be set
		// before the dialog is shown; an empty name is passed on unchanged.
		fragment.getTargetFragment().onActivityResult(
				fragment.getTargetRequestCode(),
				Activity.RESULT_OK,
				result);
	}
}
