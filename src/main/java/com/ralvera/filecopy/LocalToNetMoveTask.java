/*
 * Moves staged local items to a remote account in the background, with the same dialog, lock and
 * cancel setup as the copy task and the shared conflict answer kept in MoveMachine.decision.
 * moveFiles sizes the job and checks remote space, then settles name clashes and walks each item's
 * flattened list. Folders are created remotely and recorded, and files are uploaded and then
 * deleted locally on success. Recorded source folders go to deleteLocalFrom during the walk and to
 * deleteLocalAll at the end. Both the source and destination fragments are refreshed when the run
 * ends.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * uploads local items to the remote account under destRoot; each local file is deleted only after
 * its upload succeeds
 */
class LocalToNetMoveTask extends AsyncTask<String, String, Void> {

	final MoveMachine machine;
	/**
	 * Bound to the looper of the thread that builds the task, and handed to the session in
	 * moveFiles.
	 */
	Handler progressHandler = new LocalToNetMoveProgressHandler(this);

	ProgressDialog progressDialog;
	/**
	 * sourceCallback receives the conflict prompts and error dialogs, and both fragments are
	 * refreshed at the end.
	 */
	private StorageFragment sourceCallback;
	private StorageFragment destCallback;

	public LocalToNetMoveTask(MoveMachine machine, StorageFragment sourceCallback,
			StorageFragment destCallback) {
		this.machine = machine;
		this.sourceCallback = sourceCallback;
		this.destCallback = destCallback;
	}

	@Override
	protected void onPreExecute() {
		// Clears the previous run's conflict answer and cancel flag before a new move starts.
		machine.decision = 0;
		machine.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(machine.context, machine.context.getString(R.string.moving), "");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, machine.context.getString(R.string.cancel),
				new LocalToNetMoveCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);

		// held for the whole transfer and released in onCancelled or finish, exactly one of which
		// runs
		machine.wifiLock.acquire();
		machine.wakeLock.acquire();

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		moveFiles();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Routes the single id sent by publishProgress into the dialog message.
		setProgressMessage(values);
	}

	protected void setProgressMessage(String[] values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		machine.wifiLock.release();
		machine.wakeLock.release();
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		destCallback.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}

	protected void finish(Void result) {
		machine.wifiLock.release();
		machine.wakeLock.release();
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		destCallback.refreshPath();
		super.onPostExecute(result);
	}

	private void moveFiles() {
		
		long totalSize = 0;
		// Each source item's list is rebuilt here, so the move loop below walks the entries that
		// countSize collected in this pass.
		for(StorageClass item : MoveMachine.sourceItems) {
			item.items = new ArrayList<StorageClass>();
			totalSize += FileUtil.countSize(machine.context, item, item.items);
		}

		Logger.log("MoveMachine", "totalSize: " + String.valueOf(totalSize));

		// remote free space is checked for the full size before anything is moved or deleted
		if(machine.hasSpaceRemote(MoveMachine.destUid, MoveMachine.destIp, totalSize)) {
			machine.session.setProgressHandler(progressHandler, totalSize);

			// Holds the local folder paths whose remote folder was created; it is emptied on any
			// failure, so deleteLocalAll gets none of them.
			List<String> uploadedPaths = new ArrayList<String>();
			for (StorageClass source : MoveMachine.sourceItems) {
				// break only leaves the loop, and the isCancelled check after it then skips
				// deleteLocalAll.
				if (isCancelled())
					break;
				publishProgress(source.id);
				// an item with the same name already exists at the destination
				StorageClass resource = null;
				for (StorageClass res : MoveMachine.destItems)
					if (res.id.equals(source.id))
						resource = res;
				if (resource != null) {
					// a decision of 2 or 4 from an earlier conflict applies without asking; a
					// failed remote delete is only logged and the upload still goes ahead
					if (machine.decision == 2) {
						try {
							new RemoteDeleter().deleteRemote(machine.session, MoveMachine.destUid,
									MoveMachine.destIp, resource.description);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (ApiException e) {
							e.printStackTrace();
						}
						
					} else if (machine.decision == 4) {
						continue;
					} else {
						machine.askOverwrite(sourceCallback, source.id);
						// if decision is still neither 3 nor 4 after askOverwrite returns, the
						// remote item is deleted
						if (machine.decision == 4
								|| machine.decision == 3)
							continue;
						try {
							new RemoteDeleter().deleteRemote(machine.session, MoveMachine.destUid,
									MoveMachine.destIp, resource.description);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (ApiException e) {
							e.printStackTrace();
						}
					}
				}
				for (StorageClass file : source.items) {
					// A cancel ends this item's walk, and the outer loop stops at its own check.
					if (!isCancelled()) {
						publishProgress(file.id);
						// destination root without trailing slash plus the path relative to the source root
						String destPath = (MoveMachine.destDir.endsWith("/")
								? MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1)
								: MoveMachine.destDir)
								+ file.description.substring(MoveMachine.sourceDir.endsWith("/")
										? MoveMachine.sourceDir.length() - 1
										: MoveMachine.sourceDir.length());
						// e.g. destRoot "/b/", sourceRoot "/a/", file "/a/x/y" gives "/b/x/y"
						Logger.log("destPath", destPath);
						File src = new File(file.description);
						// Runs before every entry, folder or file, with the recorded paths and the
						// parent folder of the entry's local path.
						machine.deleteLocalFrom(machine.context, uploadedPaths, src.getParent());
						try {
							switch (file.type) {
							case 2:
								Logger.log("Creating...", destPath);
								// only a folder for which createRemoteFolder returns true is
								// recorded
								if (new RemoteFolderCreator().createRemoteFolder(machine.session, MoveMachine.destUid, MoveMachine.destIp, destPath))
									uploadedPaths.add(file.description);
								// continue skips the upload code below, so a folder is never
								// deleted locally at this point.
								continue;
							}
							Logger.log("Moving...", file.description);
							if (!isCancelled()) {
								// a false result keeps the local file and empties the collected
								// folders
								if(new FileUploader().uploadFile(machine.session, MoveMachine.destUid, MoveMachine.destIp, src, destPath)) {
									// The local file is removed only after uploadFile reports
									// success, and scanFile then runs on the deleted path.
									FileUtil.deleteRecursive(src);
									FileUtil.scanFile(machine.context, src);
								} else {
									uploadedPaths.clear();
									machine.showFileMoveError(machine.context, sourceCallback);
								}
											
							}
						} catch (XmlPullParserException e) {
							// Parse and API errors are handled like a false upload result: the
							// recorded folders are dropped and the error is shown.
							uploadedPaths.clear();
							machine.showFileMoveError(machine.context, sourceCallback);
							e.printStackTrace();
						} catch (IOException e) {
							// after a cancel the IOException is taken as the aborted upload:
							// whatever reached destPath is deleted and no error is shown
							if (isCancelled()) {
								try {
									new RemoteDeleter().deleteRemote(machine.session, MoveMachine.destUid,
											MoveMachine.destIp, destPath);
								} catch (IOException e1) {
									e1.printStackTrace();
								} catch (XmlPullParserException e1) {
									e1.printStackTrace();
								} catch (ApiException e1) {
									e1.printStackTrace();
								}
							} else {
								machine.showFileMoveError(machine.context, sourceCallback);
							}
							// every failure empties the collected folders, so deleteLocalAll gets
							// none of the earlier ones
							uploadedPaths.clear();
							e.printStackTrace();
						} catch (ApiException e) {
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
			
		} else {
			// nothing is moved; returning still leads to onPostExecute, which releases the locks
			machine.showLowStorageWarning(sourceCallback);
			return;
		}
	}
	
}
