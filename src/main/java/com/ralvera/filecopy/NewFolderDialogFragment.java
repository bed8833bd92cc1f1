/*
 * Shows a single-field dialog asking for a new folder name, wiring OK to NewFolderConfirmListener
 * and Cancel to NewFolderCancelListener; the keyboard is opened when the view is created.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

public class NewFolderDialogFragment extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Null parent, since setView places the content inside the dialog.
		View dialogContent = getActivity().getLayoutInflater()
								.inflate(R.layout.dialog_single_input, null);
		EditText inputView = (EditText)dialogContent.findViewById(
				R.id.edittext_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.new_folder)
			   .setMessage(R.string.dialog_new_folder_message)
			   .setView(dialogContent)
			   .setPositiveButton(R.string.ok,
					   new NewFolderConfirmListener(this, inputView))
			   .setNegativeButton(R.string.cancel,
					   new NewFolderCancelListener(this));
		
		return builder.create();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The dialog already exists here, since DialogFragment calls onCreateDialog first; the
		// flags open the keyboard at once and pan the window so the field stays visible.
		getDialog().getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
		        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
