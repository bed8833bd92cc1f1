/*
 * Copies the selected local entries into another local directory. onPreExecute resets the clash
 * answer and FileUtil's cancel flag and shows a cancellable dialog. copyFiles sizes the selection,
 * starts FileUtil's progress reporting through LocalToLocalCopyProgressHandler, resolves name
 * clashes per root, then creates folders or copies files one entry at a time. finish or
 * onCancelled dismisses the dialog and refreshes the notifier's view.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies between local paths with FileUtil. It takes no wifi or wake lock and runs no space check.
 */
class LocalToLocalCopyTask extends AsyncTask<String, String, Void> {
	ProgressDialog progressDialog;
	/**
	 * Built in a field initializer, before the constructor body runs. It reads progressDialog,
	 * which onPreExecute sets before startProgress can hand this handler to FileUtil.
	 */
	Handler handler = new LocalToLocalCopyProgressHandler(this);
	final CopyMachine owner;
	private StorageFragment notifier;

	public LocalToLocalCopyTask(CopyMachine owner, StorageFragment notifier) {
		this.owner = owner;
		this.notifier = notifier;

	}

	@Override
	protected void onPreExecute() {
		owner.userChoice = 0;
		// The FileUtil cancel flag is set by LocalToLocalCopyCancelListener, so it is cleared here to keep
		// an earlier cancel from carrying over.
		FileUtil.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(owner.context,
				owner.context.getString(R.string.copying), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				owner.context.getString(R.string.cancel),
				new LocalToLocalCopyCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		return copyAll(params);
	}

	protected Void copyAll(String... params) {
		copyFiles();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		updateMessage(values);
	}

	protected void updateMessage(String... values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		notifier.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}

	protected void finish(Void result) {
		progressDialog.dismiss();
		notifier.refreshPath();
		super.onPostExecute(result);
	}

	private void copyFiles() {
		long totalSize = 0;

		// Each root's list is replaced and filled by countSize. The copy loop below walks those
		// lists, so this pass must run first.
		for (StorageClass root : CopyMachine.sourceItems) {
			root.items = new ArrayList<StorageClass>();

			totalSize += FileUtil.countSize(owner.context, root, root.items);
		}
		Logger.log("CopyMachine", "totalSize: " + String.valueOf(totalSize));

		// FileUtil reports progress to handler, which uses arg1 directly as the dialog value.
		FileUtil.startProgress(handler, totalSize);

		for (StorageClass root : CopyMachine.sourceItems) {

			// return ends copyFiles at once, and AsyncTask then calls onCancelled instead of
			// onPostExecute.
			if (isCancelled())
				return;
			publishProgress(root.id);

			// When several entries share the id, the last match is taken as the clash.
			StorageClass existingItem = null;
			for (StorageClass entry : CopyMachine.destItems) {
				if (entry.id.equals(root.id)) {
					existingItem = entry;
				}
			}
			if (existingItem != null) {
				// A choice of 2 deletes the existing local entry recursively without asking and 4
				// skips it. Otherwise the user is asked, and a 3 or 4 (or a cancel) skips the root.
				if (owner.userChoice == 2) {
					// The existing entry is removed first, so the root is written fresh rather
					// than merged into what was there.
					FileUtil.deleteRecursive(new File(existingItem.description));
				} else if (owner.userChoice == 4) {
					continue;
				} else {
					owner.askOverwrite(notifier, root.id);
					if (isCancelled() || owner.userChoice == 4
							|| owner.userChoice == 3) {
						continue;
					}
					FileUtil.deleteRecursive(new File(existingItem.description));
				}
			}
			for (StorageClass item : root.items) {
				if (isCancelled())
					return;
				publishProgress(item.id);

				// For example, destRoot "/dst/", sourceRoot "/src/" and item.description "/src/a/b" give
				// "/dst/a/b".
				String destRootTrimmed = CopyMachine.destDir.endsWith("/") ? CopyMachine.destDir
						.substring(0, CopyMachine.destDir.length() - 1)
						: CopyMachine.destDir;
				String destPath = destRootTrimmed
						+ item.description.substring(CopyMachine.sourceDir.endsWith("/") ? CopyMachine.sourceDir
								.length() - 1
								: CopyMachine.sourceDir.length());

				Logger.log("destPath", destPath);

				File from = new File(item.description);
				File to = new File(destPath);

				if (item.type == 2) {
					// A folder is created first and then passed to FileUtil.scanDirectory.
					new RemoteFolderCreator().ensureDirectory(to);
					FileUtil.scanDirectory(owner.context, to);
				} else {
					try {
						// This is checked again right before the copy, so a cancel arriving after
						// the loop check copies nothing.
						if (!isCancelled()) {
							FileUtil.copyFile(from, to);
							FileUtil.scanFile(owner.context, to);
						}
					} catch (IOException e) {
						// A failed file shows an error dialog and the loop continues with the next
						// entry.
						owner.showErrorDialog(owner.context, notifier);
						e.printStackTrace();
					}

				}
			}
		}
	}
}
