package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.CopyUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Copies the selected items from the download host to the remote host on a background thread, with
 * a cancellable progress dialog and the Wi-Fi and wake locks held throughout.
 */
class NetToNetCopyTask extends AsyncTask<String, String, Void>{
	/**
	 * Created in onPreExecute; the progress handler and onProgressUpdate both use it, so neither
	 * may run before that.
	 */
	ProgressDialog progressDialog;
	/**
	 * Supplies the context, session, locks and conflict choice, while hosts, directories and item
	 * lists come from CopyMachine statics.
	 */
	final CopyMachine owner;
	Handler progressHandler = new NetToNetCopyProgressHandler(this);
	/**
	 * Refreshed only by finishCopy; onCancelled leaves it as it is.
	 */
	private StorageFragment browser;
	
	public NetToNetCopyTask(CopyMachine owner, StorageFragment browser) {
		this.owner = owner;
		this.browser = browser;
	}
	
	@Override
	protected void onPreExecute() {
		// Clears the conflict choice and the session flags left by an earlier run, so this copy
		// starts unpaused and uncancelled.
		owner.userChoice = 0;
		owner.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.copying), "");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), 
				new NetToNetCopyCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		// AsyncTask calls exactly one of onCancelled or onPostExecute after this, and both release
		// these locks.
		owner.wifiLock.acquire();
		owner.wakeLock.acquire();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... list) {
		copyAll();
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// Delegates to publishMessage, which shows values[0], the item id passed to
		// publishProgress.
		publishMessage(values);
	}
	
	protected void publishMessage(String... values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled() {
		// Runs instead of finishCopy after a cancel; it releases the locks and dismisses the
		// dialog but does not refresh the browser.
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		finishCopy(result);
	}
	
	/**
	 * Runs after copyAll returns normally, including when space was short and nothing was copied.
	 */
	protected void finishCopy(Void result) {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		browser.refreshPath();
		super.onPostExecute(result);
	}
	
	/**
	 * The first pass fills each item's children and sums their counts; if counting fails, that
	 * item adds nothing to the total and is left out, with an error, in the second pass.
	 */
	private void copyAll() {
		long totalSize = 0;
		for (StorageClass item : CopyMachine.sourceItems) {
			item.items = new ArrayList<StorageClass>();
			try {
				totalSize += CopyUtil.collectItems(owner.session, CopyMachine.sourceUid, CopyMachine.sourceIp, 
						owner.context, item, item.items);
			} catch (IOException e) {
				e.printStackTrace();
				item.items.clear();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				item.items.clear();
			} catch (ApiException e) {
				e.printStackTrace();
				item.items.clear();
			}
		}
		Logger.log("CopyMachine", "totalSize: " + String.valueOf(totalSize));
		// The check uses the summed total, which leaves out items whose counting failed.
		if (owner.hasEnoughSpace(CopyMachine.destUid, CopyMachine.destIp, totalSize)) {
			// The progress maximum is twice the counted total. For example, a total of 500 gives a
			// maximum of 1000.
			owner.session.setProgressHandler(progressHandler, totalSize * 2);
			// Second pass; a cancel seen before a top item returns at once, and items already
			// copied stay at the destination.
			for (StorageClass item : CopyMachine.sourceItems) {
				if (! isCancelled()) {
					publishProgress(item.id);
					// A source whose items could not be collected is left where it is.
					if (item.items.isEmpty()) {
						owner.showErrorDialog(owner.context, browser);
						continue;
					}
					// The last existing item with the same name is the one replaced
					StorageClass existingItem = null;
					// The loop does not break on a match, so a later match overrides an earlier
					// one.
					for (StorageClass entry : CopyMachine.destItems) {
						if (entry.id.equals(item.id)) {
							existingItem = entry;
						}
					}
					// userChoice 2 deletes the existing item without asking and 4 skips it. Any
					// other value opens the name dialog, which must set userChoice before it
					// returns because the value is read right after.
					if (existingItem != null)
						if (owner.userChoice == 2) {
							// Errors from the delete are only logged, and the copy of this item
							// goes ahead.
							try {
								new RemoteDeleter().deleteRemote(owner.session, CopyMachine.destUid, CopyMachine.destIp, existingItem.description);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							} catch (ApiException e) {
								e.printStackTrace();
							}
						} else if (owner.userChoice == 4) {
							continue;
						} else {
							owner.askOverwrite(browser, item.id);
							if (owner.userChoice == 4) {
								continue;
							}
							if (owner.userChoice == 3) {
								continue;
							}
							// Any other answer deletes the existing item and copies; errors are
							// only logged here as well.
							try {
								new RemoteDeleter().deleteRemote(owner.session, CopyMachine.destUid, CopyMachine.destIp, existingItem.description);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							} catch (ApiException e) {
								e.printStackTrace();
							}
						}
					// Each child is handled on its own: a failure shows an error dialog, and the
					// loop moves to the next child.
					for (StorageClass child : item.items) {
						if (!isCancelled()) {
							publishProgress(child.id);
							String sourceRoot = CopyMachine.sourceDir;
							if (sourceRoot.endsWith("/")) {
								sourceRoot = sourceRoot.substring(0, sourceRoot.length() - 1);
							}
							String destRoot = CopyMachine.destDir;
							if (destRoot.endsWith("/")) {
								destRoot = destRoot.substring(0, destRoot.length() - 1);
							}
							// Moves the path from the source root to the destination root. For
							// example, source "/a/", destination "/b" and child "/a/x/y.txt" give
							// "/b/x/y.txt"; the child path must start with the source root.
							String destPath = destRoot + child.description.substring(sourceRoot.length());
							Logger.log("destPath", destPath);
							// Stays null for folders, so the finally block deletes a cache file
							// only when one was staged.
							File stagedFile = null;
							try {
								// Type 2 entries get a remote folder created instead of a download
								// and upload.
								if (child.type == 2) {
									// A false result shows an error, but the loop still goes on to
									// the folder's later children.
									if (! new RemoteFolderCreator().createRemoteFolder(owner.session, CopyMachine.destUid, CopyMachine.destIp, 
											destPath)) {
										owner.showErrorDialog(owner.context, browser);
									}
								} else {
									// Each file is staged in the cache under the child's id, and
									// the finally block deletes it whether or not the transfer
									// succeeds.
									stagedFile = cacheFile(child.id);
									// If cacheFile rejects the id, its IOException goes to the
									// catch below and shows an error, unless the task is
									// cancelled, in which case destPath is deleted.
									new FileDownloader().downloadFile(owner.session, CopyMachine.sourceUid, CopyMachine.sourceIp, child.path, stagedFile);
									// If the task is cancelled during the download, the upload is
									// skipped.
									if (! isCancelled() && 
											! new FileUploader().uploadFile(owner.session, CopyMachine.destUid, CopyMachine.destIp, stagedFile, destPath)) {
											// A false upload result shows an error, and the staged
											// copy is still removed in finally.
											owner.showErrorDialog(owner.context, browser);
										}
								}
							} catch (XmlPullParserException e) {
								// XML and API failures always show an error, cancelled or not.
								owner.showErrorDialog(owner.context, browser);
								e.printStackTrace();
							} catch (IOException e) {
								// After a cancel, the IOException is taken as the interrupted
								// transfer: the partial destination entry is removed and no error
								// dialog is shown.
								if (isCancelled()) {
									try {
										new RemoteDeleter().deleteRemote(owner.session, CopyMachine.destUid, CopyMachine.destIp, destPath);
									} catch (IOException e1) {
										e1.printStackTrace();
									} catch (XmlPullParserException e1) {
										e1.printStackTrace();
									} catch (ApiException e1) {
										e1.printStackTrace();
									}
								} else
									owner.showErrorDialog(owner.context, browser);
								e.printStackTrace();
							} catch (ApiException e) {
								owner.showErrorDialog(owner.context, browser);
								e.printStackTrace();
							}  finally {
								if (stagedFile != null) {
									// Runs after success and after every caught failure.
									FileUtil.deleteRecursive(stagedFile);
								}
							}
						} else {
							// Ends doInBackground early; since the task is cancelled, onCancelled
							// runs and releases the locks.
							return;
						}
					}
				} else {
					// A cancel between top items ends doInBackground here.
					return;
				}
			}
			
		} else {
			// When space is short, nothing is copied.
			owner.showInsufficientStorage(browser);
		}
	}
	
	/**
	 * Resolves the name inside the external cache directory and rejects any name whose canonical
	 * path leaves it, such as "../x". With a null cache directory, the file resolves against the
	 * working directory, so that directory becomes the base.
	 */
	private File cacheFile(String name) throws IOException {
		File base = owner.context.getExternalCacheDir();
		File file = new File(base, name);
		File baseDir = base != null ? base : new File("").getAbsoluteFile();
		// The trailing separator stops a sibling such as "cache2" from passing a prefix check
		// against "cache".
		String basePath = baseDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}
}
