package com.ralvera.filecopy;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Checkable;

import java.util.List;

import com.ralvera.als.helpers.ActionModeListener;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;

class ActionModeCallback implements ActionModeListener {
      
	final FileListFragment fragment;
	private int selectionCount;
	private android.support.v7.c.a_2 actionMode;
	private boolean allSelected;

	ActionModeCallback(FileListFragment fragment) {
		this.fragment = fragment;
	}

    @Override
    public boolean onActionItemClicked(android.support.v7.c.a_2 mode, MenuItem item) {

        List checked = fragment.getCheckedPositions();

        switch (item.getItemId()) {
        case R.id.menu_lock:
        	mode.b();
        	fragment.showLockDialog(checked);
            break;
        case R.id.menu_copy:
            mode.b();
            fragment.copySelected(checked);
            break;
        case R.id.menu_move:
            mode.b();
            fragment.moveSelected(checked);
            break;
        case R.id.menu_rename:
            mode.b();
            int position = (Integer) checked.get(0);
            fragment.showRenameDialog(position);
            break;
        case R.id.menu_select_all:
            if (allSelected) {
                mode.b();
                break;
            } else {
                allSelected = true;
                for (int n = 0; n < fragment.listView.getCount(); n++) {
                    if (!fragment.listView.isItemChecked(n)) {
                    	fragment.listView.setItemChecked(n, true);
                        onItemCheckedStateChanged(mode, n, n, true);
                    }
                }
            }
            break;
        case R.id.menu_unlock:
        	mode.b();
        	fragment.showUnlockDialog(checked,false);
        	break;
        case R.id.menu_delete:
            mode.b();
            fragment.showDeleteDialog(checked);
            break;
        case R.id.menu_zip:
            mode.b();
            fragment.zipSelected(checked);
            break;
        default:
            Logger.warn("StorageFragment", "CAB unknown selection=" + item.getItemId());
            return false;
        }
        
        return true;
        
    }


	@Override
	public boolean onCreateActionMode(android.support.v7.c.a_2 mode, Menu menu) {
		
        boolean activate = false;
        if (fragment.currentPath != null) {
            selectionCount = 0;
            actionMode = mode;
            ((FileListFragment) fragment).listener.setActionModeActive(true);
            activate = true;
        }
        
        return activate;
        
	}

    @Override
    public void onDestroyActionMode(android.support.v7.c.a_2 mode) {
    	
        actionMode = null;
        ((FileListFragment) fragment).listener.setActionModeActive(false);
        allSelected = false;
        fragment.listView.clearChoices();
        for (int n = 0; n < fragment.listView.getChildCount(); n++) {
            Checkable itemView = (Checkable) fragment.listView.getChildAt(n);
            itemView.setChecked(false);
        }
        fragment.listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        
    }

	@Override
	public boolean onPrepareActionMode(android.support.v7.c.a_2 mode, Menu menu) {
		
        menu.clear();
        
        fragment.k().getMenuInflater().inflate(R.menu.menu_contextual, menu);

        if (selectionCount > 1) {
            menu.findItem(R.id.menu_rename).setVisible(false);
        }
        
        for(Integer position : (List<Integer>) fragment.getCheckedPositions()) {
        	if (((FileEntry) fragment.items.get(position)).type == 2 ) {
        		menu.findItem(R.id.menu_lock).setVisible(false);
        		menu.findItem(R.id.menu_unlock).setVisible(false);
        	  }
        	// "_lf" marks an already locked file
        	if (FileUtil.getExtension(((FileEntry) fragment.items.get(position)).id).equals("_lf")) {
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
    public void onItemCheckedStateChanged(android.support.v7.c.a_2 mode, int position, long id, boolean checked) {

        if (checked) {
            selectionCount++;
        } else {
            selectionCount--;
        }

        mode.c();
        
        mode.a(String.valueOf(selectionCount));
        
    }
	
}
