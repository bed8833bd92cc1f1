/*
 * Builds the delete confirmation alert from a "positions" integer-list argument. The message shows
 * how many items are selected, OK hands the list to DeleteConfirmListener, and Cancel goes to
 * DeleteCancelListener.
 */
package com.ralvera.filecopy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

public class DeleteConfirmDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment must be created with this argument; the list's size fills the format
		// placeholder in the message.
		ArrayList<Integer> positions = getArguments().getIntegerArrayList("positions");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(String.format(getString(R.string.dialog_delete_message), 
	    		positions.size()))
	    	   .setPositiveButton(R.string.ok, new DeleteConfirmListener(this, positions))
	    	   .setNegativeButton(R.string.cancel, new DeleteCancelListener(this));
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
}
