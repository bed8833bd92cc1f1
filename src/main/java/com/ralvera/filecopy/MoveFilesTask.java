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
class MoveFilesTask extends AsyncTask<String, String, Void> {

	final MoveMachine session;
	Handler progressHandler = new MoveProgressHandler(this);

	ProgressDialog progressDialog;
	private StorageFragment finishCallback;

	public MoveFilesTask(MoveMachine session, StorageFragment finishCallback) {
		this.session = session;
		this.finishCallback = finishCallback;
	}

	@Override
	protected void onPreExecute() {
		// reset so each run asks again at its first name conflict
		session.decision = 0;
		// cleared here because MoveCancelListener raises it on cancel
		FileUtil.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(session.context, session.context.getString(R.string.moving), "");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, session.context.getString(R.string.cancel),
				new MoveCancelListener(this));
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

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		finishCallback.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}

	protected void finish(Void result) {
		progressDialog.dismiss();
		finishCallback.refreshPath();
		super.onPostExecute(result);
	}

	private void moveFiles() {
		
		long totalSize = 0;
		// fills each item's file list afresh; the move loop below walks these lists
		for(StorageClass item : MoveMachine.deviceList) {
			item.items = new ArrayList<StorageClass>();
			totalSize += FileUtil.countSize(session.context, item, item.items);
		}

		Logger.log("MoveMachine", "totalSize: " + String.valueOf(totalSize));

		FileUtil.startProgress(progressHandler, totalSize);

		List<String> uploadedPaths = new ArrayList<String>();
		for (StorageClass source : MoveMachine.deviceList) {
			if (isCancelled())
				break;
			publishProgress(source.id);
			// an item with the same name already exists at the destination
			StorageClass resource = null;
			// with duplicate ids the last match wins
			for (StorageClass res : MoveMachine.entryList)
				if (res.id.equals(source.id))
					resource = res;
			if (resource != null) {
				// a decision of 2 or 4 left from an earlier conflict applies without asking again;
				// any other value prompts
				if (session.decision == 2) {
					File file = new File(resource.description);
					FileUtil.deleteRecursive(file);
				} else if (session.decision == 4) {
					continue;
				} else {
					session.showFileError(finishCallback, source.id);
					// if decision is still neither 3 nor 4 when showFileError returns, the
					// existing item is deleted, unless a cancel ended the wait
					if (isCancelled() || session.decision == 4
							|| session.decision == 3)
						continue;
					File file = new File(resource.description);
					FileUtil.deleteRecursive(file);
				}
			}
			for (StorageClass file : source.items) {
				if (!isCancelled()) {
					publishProgress(file.id);
					// destination root without trailing slash plus the path relative to the source root
					String destPath = (MoveMachine.challengeKey.endsWith("/")
							? MoveMachine.challengeKey.substring(0, MoveMachine.challengeKey.length() - 1)
							: MoveMachine.challengeKey)
							+ file.description.substring(MoveMachine.password.endsWith("/")
									? MoveMachine.password.length() - 1
									: MoveMachine.password.length());
					// e.g. destRoot "/sdcard/b/", sourceRoot "/sdcard/a/", file
					// "/sdcard/a/x/y.txt" gives "/sdcard/b/x/y.txt"
					Logger.log("destPath", destPath);
					File src = new File(file.description);
					File dst = new File(destPath);
					String parentDir = src.getParent();
					session.deleteLocalFrom(session.context, uploadedPaths, parentDir);
					switch (file.type) {
					case 2:
						Logger.log("Creating...", destPath);
						RemoteFolderCreator creator = new RemoteFolderCreator();
						creator.ensureDirectory(dst);
						FileUtil.scanDirectory(session.context, dst);
						uploadedPaths.add(file.description);
						continue;
					}
					try {
						Logger.log("Moving...", file.description);
						if (!isCancelled()) {
							FileUtil.copyFile(src, dst);
							FileUtil.scanFile(session.context, dst);
						}
						// checked again after the copy, so a cancel during it keeps the source and
						// the copy, and empties the folder list
						if (!isCancelled()) {
							FileUtil.deleteRecursive(src);
							FileUtil.scanFile(session.context, src);
						} else
							uploadedPaths.clear();
					} catch (IOException e) {
						// any failure empties the collected folders, so deleteLocalFrom and
						// deleteLocalAll get none of the earlier ones
						uploadedPaths.clear();
						session.showFileMoveError(session.context, finishCallback);
						e.printStackTrace();
					}
				} else
					break;
			}
		}
		// A cancel leaves the source folders: they may still hold what was not moved.
		if (!isCancelled())
			session.deleteLocalAll(session.context, uploadedPaths);
	}
}
