/*
 * Drives multi-selection on a ListView. create installs the long-press listener, and a long press
 * calls startActionMode. That switches the list to multiple choice, swaps in this object as the
 * click listener while keeping the original, and starts the support action mode with this object
 * as callback. The four ActionMode callbacks pass through to the ActionModeListener, and
 * onDestroyActionMode puts the original click listener back. saveState and restoreState carry the
 * checked positions across activity recreation.
 */
package com.ralvera.als.helpers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lets a list select rows under a contextual action bar: a long press starts the action mode,
 * and while it lasts a tap checks or unchecks a row instead of opening it.
 */
public class MultiSelectHelper implements ActionMode.Callback, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final String CHECKED_POSITIONS = "checked_positions";

	private ListView listView;
	private AppCompatActivity activity;
	private ActionModeListener listener;
	private ActionMode actionMode;
	/**
	 * The list's click listener from before the action mode. It is restored when the mode ends or
	 * fails to start.
	 */
	private AdapterView.OnItemClickListener openListener;

	private MultiSelectHelper(ListView listView, AppCompatActivity activity, ActionModeListener listener) {
		this.listView = listView;
		this.activity = activity;
		this.listener = listener;
	}

	public static MultiSelectHelper create(ListView listView, AppCompatActivity activity, ActionModeListener listener) {
		MultiSelectHelper adapter = new MultiSelectHelper(listView, activity, listener);
		listView.setOnItemLongClickListener(adapter);
		return adapter;
	}

	/**
	 * Checks the rows saved by saveState again, under a new action mode.
	 */
	public void restoreState(Bundle state) {
		if (state == null || !state.containsKey(CHECKED_POSITIONS))
			return;
		ArrayList<Integer> positions = state.getIntegerArrayList(CHECKED_POSITIONS);
		// The mode restarts before any row is checked, so every check reports to the listener
		// through a live mode.
		if (!startActionMode())
			return;
		for (int position : positions)
			check(position);
	}

	/**
	 * Saves the checked rows; answers whether the action mode was active.
	 */
	public boolean saveState(Bundle state) {
		if (actionMode == null)
			return false;
		ArrayList<Integer> positions = new ArrayList<Integer>();
		// Every position is scanned; for example, rows 1 and 4 checked save [1, 4].
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.isItemChecked(i))
				positions.add(i);
		}
		state.putIntegerArrayList(CHECKED_POSITIONS, positions);
		return true;
	}

	public void finishActionMode() {
		if (actionMode != null)
			actionMode.finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// During an active mode, or when the mode cannot start, the press is left unconsumed.
		if (actionMode != null || !startActionMode())
			return false;
		check(position);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has already toggled the row.
		listener.onItemCheckedStateChanged(actionMode, position, id, listView.isItemChecked(position));
		// Unchecking the last row ends the mode, which runs onDestroyActionMode and restores
		// normal taps.
		if (listView.getCheckedItemCount() == 0)
			actionMode.finish();
	}

	private boolean startActionMode() {
		// The choice mode and click listener are switched first and undone if the activity returns
		// no mode, which leaves the list as it was.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		openListener = listView.getOnItemClickListener();
		listView.setOnItemClickListener(this);
		actionMode = activity.startSupportActionMode(this);
		if (actionMode == null) {
			listView.setOnItemClickListener(openListener);
			listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			return false;
		}
		return true;
	}

	private void check(int position) {
		// setItemChecked does not call onItemClick, so the listener is told directly.
		listView.setItemChecked(position, true);
		listener.onItemCheckedStateChanged(actionMode, position, listView.getItemIdAtPosition(position), true);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return listener.onCreateActionMode(mode, menu);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return listener.onPrepareActionMode(mode, menu);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return listener.onActionItemClicked(mode, item);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		listener.onDestroyActionMode(mode);
		listView.setOnItemClickListener(openListener);
		// actionMode is cleared last, so saveState and onItemLongClick then see the mode as ended.
		actionMode = null;
	}
}
