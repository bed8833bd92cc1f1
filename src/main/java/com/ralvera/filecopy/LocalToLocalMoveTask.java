/*
 * Moves local entries to another local directory. onPreExecute resets the clash answer and
 * FileUtil's cancel flag and shows a cancellable dialog. moveFiles sizes the selection and gives
 * the total and LocalToLocalMoveProgressHandler to FileUtil. It then resolves name clashes per
 * root and walks each root's entries, creating folders or copying files and deleting their
 * sources. Gathered folder paths go to deleteLocalFrom during the walk and to deleteLocalAll at
 * the end unless cancelled.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * moves local items to destRoot by copying each file and then deleting its source
 */
class LocalToLocalMoveTask extends AsyncTask<String, String, Void> {

	final MoveMachine machine;
	/**
	 * Built in a field initializer, so it exists before the constructor body and before
	 * onPreExecute sets the dialog it writes to.
	 */
	Handler progressHandler = new LocalToLocalMoveProgressHandler(this);

	ProgressDialog progressDialog;
	private StorageFragment sourceCallback;

	public LocalToLocalMoveTask(MoveMachine machine, StorageFragment sourceCallback) {
		this.machine = machine;
		this.sourceCallback = sourceCallback;
	}

	@Override
	protected void onPreExecute() {
		// reset so each run asks again at its first name conflict
		machine.decision = 0;
		// cleared here because LocalToLocalMoveCancelListener raises it on cancel
		FileUtil.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(machine.context, machine.context.getString(R.string.moving), "");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, machine.context.getString(R.string.cancel),
				new LocalToLocalMoveCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		moveFiles();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		setProgressMessage(values);
	}

	protected void setProgressMessage(String[] values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	/**
	 * Only the source view is refreshed, as this task holds no destination fragment. onPostExecute
	 * takes the same path through finish.
	 */
	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}

	protected void finish(Void result) {
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		super.onPostExecute(result);
	}

	private void moveFiles() {
		
		long totalSize = 0;
		// fills each item's file list afresh; the move loop below walks these lists
		for(StorageClass item : MoveMachine.sourceItems) {
			item.items = new ArrayList<StorageClass>();
			totalSize += FileUtil.countSize(machine.context, item, item.items);
		}

		Logger.log("MoveMachine", "totalSize: " + String.valueOf(totalSize));

		FileUtil.startProgress(progressHandler, totalSize);

		// Lives only for this run. A folder's path is added once the folder is created, and the
		// list is emptied on an IOException or on a cancel seen after a copy.
		List<String> uploadedPaths = new ArrayList<String>();
		for (StorageClass source : MoveMachine.sourceItems) {
			if (isCancelled())
				break;
			publishProgress(source.id);
			// an item with the same name already exists at the destination
			StorageClass resource = null;
			// with duplicate ids the last match wins
			for (StorageClass res : MoveMachine.destItems)
				if (res.id.equals(source.id))
					resource = res;
			if (resource != null) {
				// a decision of 2 or 4 left from an earlier conflict applies without asking again;
				// any other value prompts
				if (machine.decision == 2) {
					FileUtil.deleteRecursive(new File(resource.description));
				} else if (machine.decision == 4) {
					continue;
				} else {
					machine.askOverwrite(sourceCallback, source.id);
					// if decision is still neither 3 nor 4 when askOverwrite returns, the
					// existing item is deleted, unless a cancel ended the wait
					if (isCancelled() || machine.decision == 4
							|| machine.decision == 3)
						continue;
					FileUtil.deleteRecursive(new File(resource.description));
				}
			}
			// A cancel leaves this loop at the next entry, and the outer loop then breaks at its
			// own check.
			for (StorageClass file : source.items) {
				if (!isCancelled()) {
					publishProgress(file.id);
					// destination root without trailing slash plus the path relative to the source root
					String destPath = (MoveMachine.destDir.endsWith("/")
							? MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1)
							: MoveMachine.destDir)
							+ file.description.substring(MoveMachine.sourceDir.endsWith("/")
									? MoveMachine.sourceDir.length() - 1
									: MoveMachine.sourceDir.length());
					// e.g. destRoot "/sdcard/b/", sourceRoot "/sdcard/a/", file
					// "/sdcard/a/x/y.txt" gives "/sdcard/b/x/y.txt"
					Logger.log("destPath", destPath);
					File src = new File(file.description);
					File dst = new File(destPath);
					// Runs before every entry with the gathered folder paths and the parent of
					// this entry's path.
					machine.deleteLocalFrom(machine.context, uploadedPaths, src.getParent());
					// The switch has one case. Type 2 builds the folder and continue skips the
					// copy below, while every other type goes on to the try.
					switch (file.type) {
					case 2:
						Logger.log("Creating...", destPath);
						new RemoteFolderCreator().ensureDirectory(dst);
						FileUtil.scanDirectory(machine.context, dst);
						uploadedPaths.add(file.description);
						continue;
					}
					try {
						Logger.log("Moving...", file.description);
						if (!isCancelled()) {
							FileUtil.copyFile(src, dst);
							FileUtil.scanFile(machine.context, dst);
						}
						// checked again after the copy, so a cancel during it keeps the source and
						// the copy, and empties the folder list
						if (!isCancelled()) {
							// Reached only when copyFile returned without an IOException and no
							// cancel came in, so a source is never deleted before its copy is
							// made.
							FileUtil.deleteRecursive(src);
							FileUtil.scanFile(machine.context, src);
						} else
							uploadedPaths.clear();
					} catch (IOException e) {
						// any failure empties the collected folders, so deleteLocalFrom and
						// deleteLocalAll get none of the earlier ones
						uploadedPaths.clear();
						machine.showFileMoveError(machine.context, sourceCallback);
						e.printStackTrace();
					}
				} else
					break;
			}
		}
		// A cancel leaves the source folders: they may still hold what was not moved.
		if (!isCancelled())
			machine.deleteLocalAll(machine.context, uploadedPaths);
	}
}
