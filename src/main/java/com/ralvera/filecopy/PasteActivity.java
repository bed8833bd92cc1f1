package com.ralvera.filecopy;

import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The destination pane of a copy or move: the chosen storage's browser, whose current folder
 * takes the items on Paste.
 */
public class PasteActivity extends MainActivity {

	@Override
	boolean isMainPane() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_paste, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_paste) {
			paste(currentPage());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Records the destination half of the transfer, then copies (action 1) or moves (action 2).
	 */
	void paste(StorageFragment dest) {
		AppConstants.destType = tabs[pager.getCurrentItem()].type;
		AppConstants.destUid = dest.passwordKey;
		AppConstants.destIp = dest.displayName;
		AppConstants.destDir = dest.currentPath;
		List clashes = new ArrayList();
		for (StorageClass item : dest.items) {
			for (StorageClass source : AppConstants.sourceItems) {
				if (item.id.equals(source.id))
					clashes.add(item);
			}
		}
		AppConstants.destItems = clashes;

		setResult(RESULT_OK);
		if (getIntent().getExtras().getInt("action") == 1)
			dest.startCopyTo(dest);
		else
			dest.startMoveTo(dest);
	}
}
