/*
 * Builds the two-field lock code dialog. Both fields mask what is typed, and the OK and Cancel
 * listeners receive the fields and the positions taken from the arguments. A caller must set
 * arguments holding a "positions" integer list and must set a target fragment, because the confirm
 * listener reports to that target.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;

public class LockCodeDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// getArguments must not be null here. The list is handed unchanged to the confirm
		// listener, which puts it back into the result intent.
		ArrayList<Integer> positions = getArguments().getIntegerArrayList("positions");
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View view = inflater.inflate(R.layout.dialog_dual_input, null);
		EditText codeInput = view.findViewById(R.id.edittext_input_1);
		codeInput.setHint(R.string.input_lock_code);
		// The text class combined with the password variation hides the typed characters.
		codeInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		final EditText confirmInput = view.findViewById(R.id.edittext_input_2);
		confirmInput.setHint(R.string.confirm_lock_code);
		confirmInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.lock).setView(view)
				.setPositiveButton(R.string.ok, new LockCodeConfirmListener(this, codeInput, confirmInput, positions))
				.setNegativeButton(R.string.cancel, new LockCodeCancelListener(this));
		
		return builder.create();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Shows the soft keyboard when the dialog opens and pans the window instead of resizing
		// it. getDialog is already set here because onCreateDialog runs before onCreateView.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
