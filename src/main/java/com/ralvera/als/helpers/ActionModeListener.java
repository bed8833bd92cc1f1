/*
 * Callbacks a screen implements to run the contextual action bar through MultiSelectHelper. The
 * helper forwards the four ActionMode callbacks and reports each row whose checked state changes.
 */
package com.ralvera.als.helpers;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The contextual action bar's callbacks, plus one for each row checked or unchecked.
 */
public interface ActionModeListener {

	boolean onCreateActionMode(ActionMode mode, Menu menu);

	boolean onPrepareActionMode(ActionMode mode, Menu menu);

	boolean onActionItemClicked(ActionMode mode, MenuItem item);

	void onDestroyActionMode(ActionMode mode);

	void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
}
