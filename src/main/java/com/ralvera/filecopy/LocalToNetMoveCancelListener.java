/*
 * Cancel button handler for the move progress dialog, stopping both the session's transfer and the
 * LocalToNetMoveTask that owns this listener.
 */
package com.ralvera.filecopy;

import android.content.DialogInterface;

class LocalToNetMoveCancelListener implements DialogInterface.OnClickListener {

	final LocalToNetMoveTask owner;

	LocalToNetMoveCancelListener(LocalToNetMoveTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// raises the session's upload flag, then cancels so onCancelled runs
		owner.machine.session.setCancelled(true);
		owner.cancel(true);
	}
	
};
