/*
 * Drives the contextual action bar for a StorageFragment's list: it starts only when the fragment
 * has a current path, counts checked rows as they change, rebuilds and filters the menu on each
 * invalidate, and sends menu picks to fragment operations on the checked positions.
 * onItemCheckedStateChanged updates selectionCount and calls invalidate, which reruns
 * onPrepareActionMode, so menu visibility follows the current selection. onDestroyActionMode
 * clears the shared list view's checks and choice mode and tells the fragment's listener the mode
 * has ended.
 */
package com.ralvera.filecopy;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Checkable;

import java.util.List;

import com.ralvera.als.helpers.ActionModeListener;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;

class ActionModeCallback implements ActionModeListener {
      
	final StorageFragment fragment;
	private int selectionCount;
	private ActionMode actionMode;
	private boolean allSelected;

	ActionModeCallback(StorageFragment fragment) {
		this.fragment = fragment;
	}

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // The checked positions are read before mode.finish(), because finishing leads to
        // onDestroyActionMode, which clears the list's choices.
        List checked = fragment.getCheckedPositions();

        switch (item.getItemId()) {
        case R.id.menu_lock:
        	mode.finish();
        	fragment.showLockDialog(checked);
            break;
        case R.id.menu_copy:
            mode.finish();
            fragment.copyItemsTo(checked);
            break;
        case R.id.menu_move:
            mode.finish();
            fragment.moveItemsTo(checked);
            break;
        case R.id.menu_rename:
            mode.finish();
            // Rename acts on the first checked position only; onPrepareActionMode hides this item
            // when more than one row is selected.
            int position = (Integer) checked.get(0);
            fragment.showRenameDialog(position);
            break;
        case R.id.menu_select_all:
            // Select all works as a toggle: a second press ends the mode, and onDestroyActionMode
            // then clears every check.
            if (allSelected) {
                mode.finish();
                break;
            } else {
                allSelected = true;
                for (int n = 0; n < fragment.listView.getCount(); n++) {
                    if (!fragment.listView.isItemChecked(n)) {
                    	fragment.listView.setItemChecked(n, true);
                        // Each newly checked row is passed to onItemCheckedStateChanged so
                        // selectionCount and the title stay in step; rows already checked are
                        // skipped so they are not counted twice.
                        onItemCheckedStateChanged(mode, n, n, true);
                    }
                }
            }
            break;
        case R.id.menu_unlock:
        	mode.finish();
        	fragment.showUnlockDialog(checked,false);
        	break;
        case R.id.menu_delete:
            mode.finish();
            fragment.showDeleteDialog(checked);
            break;
        case R.id.menu_zip:
            mode.finish();
            fragment.zipItems(checked);
            break;
        default:
            // Unknown ids return false, so the click is reported as not handled and the mode stays
            // open.
            Logger.warn("StorageFragment", "CAB unknown selection=" + item.getItemId());
            return false;
        }
        
        return true;
        
    }


	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		
        // Returning false when the fragment has no current path stops the action mode from
        // starting; selectionCount restarts at zero for each new mode.
        boolean activate = false;
        if (fragment.currentPath != null) {
            selectionCount = 0;
            actionMode = mode;
            fragment.listener.setActionModeActive(true);
            activate = true;
        }
        
        return activate;
        
	}

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    	
        actionMode = null;
        fragment.listener.setActionModeActive(false);
        allSelected = false;
        // clearChoices resets the list's checked state, and the loop also unchecks the visible row
        // views; each child is cast to Checkable, so every row view must implement it.
        fragment.listView.clearChoices();
        for (int n = 0; n < fragment.listView.getChildCount(); n++) {
            Checkable itemView = (Checkable) fragment.listView.getChildAt(n);
            itemView.setChecked(false);
        }
        fragment.listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        
    }

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		
        // The menu is cleared and inflated again on every invalidate, so items hidden for an
        // earlier selection come back before the rules below hide them again.
        menu.clear();
        
        fragment.getActivity().getMenuInflater().inflate(R.menu.menu_contextual, menu);

        if (selectionCount > 1) {
            menu.findItem(R.id.menu_rename).setVisible(false);
        }
        
        // Lock and unlock start visible and each checked item can hide them: type 2 hides both, an
        // "_lf" extension hides lock, and any other extension hides unlock. Example: one "_lf"
        // file plus one plain file hides both. The loop stops once both are hidden, since no later
        // item can show them again.
        for(Integer position : (List<Integer>) fragment.getCheckedPositions()) {
        	if (((StorageClass) fragment.items.get(position)).type == 2 ) {
        		menu.findItem(R.id.menu_lock).setVisible(false);
        		menu.findItem(R.id.menu_unlock).setVisible(false);
        	  }
        	// "_lf" marks an already locked file
        	if (FileUtil.getExtension(((StorageClass) fragment.items.get(position)).id).equals("_lf")) {
        		menu.findItem(R.id.menu_lock).setVisible(false);
            }else{
            	menu.findItem(R.id.menu_unlock).setVisible(false);
            }
        	
        	if (menu.findItem(R.id.menu_lock).isVisible() == true | menu.findItem(R.id.menu_unlock).isVisible() == true) {
        	}else{
        		break;
        	}
        	
        }
        
        return true;
        
	}

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        if (checked) {
            selectionCount++;
        } else {
            selectionCount--;
        }

        // invalidate makes onPrepareActionMode run again so the menu matches the new count; the
        // title shows the count, for example "3" after three rows are checked.
        mode.invalidate();
        
        mode.setTitle(String.valueOf(selectionCount));
        
    }
	
}
