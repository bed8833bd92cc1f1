/*
 * Turns messages into dialogs and toasts on the owning StorageFragment. shouldQueue answers true
 * for every message, and processMessage does nothing until an activity has been set through
 * setActivity. In processMessage, message.what chooses the group, arg1 chooses the case, and the
 * strings come from the message's data Bundle.
 */
package com.ralvera.filecopy;

import android.app.Activity;

import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ToastHelper;

class MessageHandler extends PausableHandler {
  final StorageFragment owner;
  protected Activity activity;
  
  MessageHandler(final StorageFragment owner) {
      this.owner = owner;
  }

  final void setActivity(Activity activity) {
      this.activity = activity;
  }

  @Override
  protected final boolean shouldQueue(final android.os.Message message) {
  	Logger.debug("StorageFragment", "storeMessage");
      return true;
  }

  @Override
  protected final void processMessage(android.os.Message message) {
  	Logger.debug("StorageFragment", "processMessage");
      // With no activity there is no host to show UI on, so the message is ignored here;
      // setActivity must be called before messages can take effect.
      if (activity == null) return;

      switch (message.what) {
          case 1:
          // Only arg1 value 1 is handled in this group; any other value does nothing.
          switch (message.arg1) {
              case 1:
              ToastHelper.show(owner.appContext, owner.getString(R.string.unsupported_format));
              break;
          }
          break;

          case 0:
          switch (message.arg1) {
          	case 7:
          		// The overwrite dialog needs the "fileName" entry in the bundle; a missing entry
          		// passes null on.
          		String fileName = message.getData().getString("fileName");
          		owner.showOverwriteDialog(fileName);
          		break;
              // Codes 9, 10 and 15 all open the same simple dialog, using the bundle's "title" and
              // "msg".
              case 9:
              case 10:
              	owner.showSimpleDialog(message.getData().getString("title"), message.getData().getString("msg"));
              	break;
              case 15:
              	owner.showSimpleDialog(message.getData().getString("title"), message.getData().getString("msg"));
              	break;
              case 4:
              	// Each batch error code passes its own arg1 value on to showBatchErrorDialog, so
              	// the fragment can tell the cases apart; unlisted arg1 values do nothing.
              	owner.showBatchErrorDialog(4, message.getData().getString("title"), message.getData().getString("msg"));
              	break;
              case 5:
              	owner.showBatchErrorDialog(5, message.getData().getString("title"), message.getData().getString("msg"));
              	break;
              case 6:
              	owner.showBatchErrorDialog(6, message.getData().getString("title"), message.getData().getString("msg"));
              	break;
              case 12:
              	owner.showBatchErrorDialog(12, message.getData().getString("title"), message.getData().getString("msg"));
              	break;
              case 14:
              	owner.showBatchErrorDialog(14, message.getData().getString("title"), message.getData().getString("msg"));
              	break;
          }
          break;
      }
  }
}
