/*
 * Handles the OK button of the lock code dialog. It checks that the two entered codes match and
 * are not empty, then passes the code and the chosen positions straight to the target fragment's
 * onActivityResult.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;

class LockCodeConfirmListener implements DialogInterface.OnClickListener {

	final LockCodeDialogFragment fragment;
	private final EditText passwordField;
	private final EditText confirmField;
	private final ArrayList positions;
	
	LockCodeConfirmListener(LockCodeDialogFragment fragment, EditText passwordField, EditText confirmField, ArrayList positions){
		this.fragment = fragment;
		this.passwordField = passwordField;
		this.confirmField = confirmField;
		this.positions = positions;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The mismatch check runs first, so two different codes are reported as a mismatch even if
		// one is empty. Two empty fields fall through to the empty-code message.
		if(!passwordField.getText().toString().equals(confirmField.getText().toString())){
			((StorageFragment) fragment.getTargetFragment()).showSimpleDialog("", fragment.getString(R.string.lock_code_mismatch));
		}else if(passwordField.getText().toString().length() == 0){
			((StorageFragment) fragment.getTargetFragment()).showSimpleDialog("", fragment.getString(R.string.lock_code_empty));
		}else{
			Intent intent = new Intent();
			intent.putIntegerArrayListExtra("positions", positions);
			intent.putExtra("password", passwordField.getText().toString());
			// Calls onActivityResult directly on the target fragment with the request code it was
			// registered with. The error branches above cast that target to StorageFragment, so it
			// must be one.
			fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
	}
	
}
