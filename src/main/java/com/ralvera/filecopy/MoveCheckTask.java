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
class MoveCheckTask extends AsyncTask<String, String, Void> {

	final MoveMachine session;
	Handler progressHandler = new MoveCheckProgressHandler(this);

	ProgressDialog progressDialog;
	private StorageFragment finishCallback;
	private StorageFragment doneCallback;

	public MoveCheckTask(MoveMachine session, StorageFragment finishCallback,
			StorageFragment doneCallback) {
		this.session = session;
		this.finishCallback = finishCallback;
		this.doneCallback = doneCallback;
	}

	@Override
	protected void onPreExecute() {
		session.decision = 0;
		session.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(session.context, session.context.getString(R.string.moving), "");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, session.context.getString(R.string.cancel),
				new MoveCheckCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);

		// held for the whole transfer and released in onCancelled or finish, exactly one of which
		// runs
		session.wifiLock.acquire();
		session.wakeLock.acquire();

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
		session.wifiLock.release();
		session.wakeLock.release();
		progressDialog.dismiss();
		finishCallback.refreshPath();
		doneCallback.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}

	protected void finish(Void result) {
		session.wifiLock.release();
		session.wakeLock.release();
		progressDialog.dismiss();
		finishCallback.refreshPath();
		doneCallback.refreshPath();
		super.onPostExecute(result);
	}

	private void moveFiles() {
		
		long totalSize = 0;
		for(StorageClass item : MoveMachine.deviceList) {
			item.items = new ArrayList<StorageClass>();
			totalSize += FileUtil.countSize(session.context, item, item.items);
		}

		Logger.log("MoveMachine", "totalSize: " + String.valueOf(totalSize));

		// remote free space is checked for the full size before anything is moved or deleted
		if(session.hasSpaceRemote(MoveMachine.token, MoveMachine.serial, totalSize)) {
			session.session.setProgressHandler(progressHandler, totalSize);

			List<String> uploadedPaths = new ArrayList<String>();
			for (StorageClass source : MoveMachine.deviceList) {
				if (isCancelled())
					break;
				publishProgress(source.id);
				// an item with the same name already exists at the destination
				StorageClass resource = null;
				for (StorageClass res : MoveMachine.entryList)
					if (res.id.equals(source.id))
						resource = res;
				if (resource != null) {
					// a decision of 2 or 4 from an earlier conflict applies without asking; a
					// failed remote delete is only logged and the upload still goes ahead
					if (session.decision == 2) {
						try {
							RemoteDeleter deleter = new RemoteDeleter();
							deleter.deleteRemote(session.session, MoveMachine.token,
									MoveMachine.serial, resource.description);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (ApiException e) {
							e.printStackTrace();
						}
						
					} else if (session.decision == 4) {
						continue;
					} else {
						session.showFileError(finishCallback, source.id);
						// if decision is still neither 3 nor 4 after showFileError returns, the
						// remote item is deleted
						if (session.decision == 4
								|| session.decision == 3)
							continue;
						try {
							RemoteDeleter deleter = new RemoteDeleter();
							deleter.deleteRemote(session.session, MoveMachine.token,
									MoveMachine.serial, resource.description);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (ApiException e) {
							e.printStackTrace();
						}
					}
				}
				for (StorageClass file : (List<StorageClass>) source.items) {
					if (!isCancelled()) {
						publishProgress(file.id);
						// destination root without trailing slash plus the path relative to the source root
						String destPath = (MoveMachine.challengeKey.endsWith("/")
								? MoveMachine.challengeKey.substring(0, MoveMachine.challengeKey.length() - 1)
								: MoveMachine.challengeKey)
								+ file.description.substring(MoveMachine.password.endsWith("/")
										? MoveMachine.password.length() - 1
										: MoveMachine.password.length());
						// e.g. destRoot "/b/", sourceRoot "/a/", file "/a/x/y" gives "/b/x/y"
						Logger.log("destPath", destPath);
						File src = new File(file.description);
						String parentDir = src.getParent();
						session.deleteLocalFrom(session.context, uploadedPaths, parentDir);
						try {
							switch (file.type) {
							case 2:
								Logger.log("Creating...", destPath);
								RemoteFolderCreator creator = new RemoteFolderCreator();
								// only a folder for which createRemoteFolder returns true is
								// recorded
								if (creator.createRemoteFolder(session.session, MoveMachine.token, MoveMachine.serial, destPath))
									uploadedPaths.add(file.description);
								continue;
							}
							Logger.log("Moving...", file.description);
							if (!isCancelled()) {
								FileUploader uploader = new FileUploader();
								// a false result keeps the local file and empties the collected
								// folders
								if(uploader.uploadFile(session.session, MoveMachine.token, MoveMachine.serial, src, destPath)) {
									FileUtil.deleteRecursive(src);
									FileUtil.scanFile(session.context, src);
								} else {
									uploadedPaths.clear();
									session.showFileMoveError(session.context, finishCallback);
								}
											
							}
						} catch (XmlPullParserException e) {
							uploadedPaths.clear();
							session.showFileMoveError(session.context, finishCallback);
							e.printStackTrace();
						} catch (IOException e) {
							// after a cancel the IOException is taken as the aborted upload:
							// whatever reached destPath is deleted and no error is shown
							if (isCancelled()) {
								try {
									RemoteDeleter deleter = new RemoteDeleter();
									deleter.deleteRemote(session.session, MoveMachine.token,
											MoveMachine.serial, destPath);
								} catch (IOException e1) {
									e1.printStackTrace();
								} catch (XmlPullParserException e1) {
									e1.printStackTrace();
								} catch (ApiException e1) {
									e1.printStackTrace();
								}
							} else {
								session.showFileMoveError(session.context, finishCallback);
							}
							// every failure empties the collected folders, so deleteLocalAll gets
							// none of the earlier ones
							uploadedPaths.clear();
							e.printStackTrace();
						} catch (ApiException e) {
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
			
		} else {
			// nothing is moved; returning still leads to onPostExecute, which releases the locks
			session.showLowStorageWarning(finishCallback);
			return;
		}
	}
	
}
