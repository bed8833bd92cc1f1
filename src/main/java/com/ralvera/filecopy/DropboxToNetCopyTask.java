/*
 * Copies Dropbox entries to a network drive on an AsyncTask. copyFiles sizes every root, checks
 * remote space with hasEnoughSpace, then doubles the total so that download and upload each count
 * half. Each file is downloaded into a temp file named by its id and uploaded with FileUploader.
 * The download percent is kept in lastPercent, and the upload share arrives through handler as
 * baseProgress. Both are added for the dialog. The Cancel listener sets the session flag and
 * cancels the task, and onCancelled or finish releases the locks taken in onPreExecute.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Copies every entry under CopyMachine.sourceItems to the drive of CopyMachine.destUid. Each file is read
 * into a temp file in the external cache dir and then uploaded, and entries of type 2 are created
 * as remote folders instead.
 */
class DropboxToNetCopyTask extends AsyncTask<String, String, Void> {
	/**
	 * Package-private, like handler, lastPercent and baseProgress, because
	 * DropboxToNetCopyProgressHandler reads and writes them.
	 */
	ProgressDialog progressDialog;
	/**
	 * Created with the task, so it is bound to the looper of the thread that constructs the task.
	 */
	Handler handler = new DropboxToNetCopyProgressHandler(this);
	private long totalSize = 0;
	private long bytesCopied = 0;
	/**
	 * lastPercent is the download share and baseProgress the upload share; the dialog always shows
	 * their sum.
	 */
	int lastPercent = 0;
	int baseProgress = 0;
	final CopyMachine owner;

	/**
	 * notifier receives error dialogs and overwrite prompts, while finishCallback is only
	 * refreshed when the task ends.
	 */
	private StorageFragment notifier;
	private StorageFragment finishCallback;

	public DropboxToNetCopyTask(CopyMachine owner, StorageFragment notifier,
			StorageFragment finishCallback) {
		this.owner = owner;
		this.notifier = notifier;
		this.finishCallback = finishCallback;
	}

	@Override
	protected void onPreExecute() {
		// A userChoice of 0 means there is no standing answer, so the first name clash asks the
		// user.
		owner.userChoice = 0;
		// DropboxToNetCopyCancelListener sets this flag, so it is cleared here to keep an earlier cancel from
		// carrying over into this run.
		owner.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(owner.context,
				owner.context.getString(R.string.copying), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				owner.context.getString(R.string.cancel),
				new DropboxToNetCopyCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);

		// Both locks are released in onCancelled and in finish, and AsyncTask runs exactly one of
		// those.
		owner.wifiLock.acquire();
		owner.wakeLock.acquire();

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		// copyAll and copyFiles always return null or nothing, so the result is unused.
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

	/**
	 * values[0] is the id of the root or item now being handled.
	 */
	protected void updateMessage(String... values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		finishCallback.refreshPath();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		// finish holds the clean-up so that it matches onCancelled step for step.
		finish(result);
	}

	protected void finish(Void result) {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		finishCallback.refreshPath();
		super.onPostExecute(result);
	}

	private void copyFiles() {
		// Fills root.items with the entries under each root and sums their sizes. A root whose
		// sizing fails is emptied, and the copy below then skips it with an error.
		for (StorageClass root : CopyMachine.sourceItems) {
			root.items = new ArrayList<StorageClass>();

			try {
				totalSize += DropboxUtil.totalSize(owner.context,
						root, root.items);
			} catch (com.dropbox.client2.exception.DropboxException e) {
				e.printStackTrace();
				root.items.clear();
			}
		}
		Logger.log("CopyMachine", "totalSize: " + String.valueOf(totalSize));

		// Nothing is copied when space is short; only the insufficient-storage message appears.
		if (owner.hasEnoughSpace(CopyMachine.destUid,
				CopyMachine.destIp, totalSize)) {

			// every byte is counted once when downloaded and once when uploaded
			totalSize *= 2;

			// The session reports upload progress to handler, which stores it as baseProgress.
			owner.session.setProgressHandler(handler, totalSize);

			for (StorageClass root : CopyMachine.sourceItems) {

				if (isCancelled())
					return;
				publishProgress(root.id);
				// A source whose items could not be collected is left where it is.
				if (root.items.isEmpty()) {
					owner.showErrorDialog(owner.context, notifier);
					continue;
				}

				StorageClass existingItem = null;
				// If ids repeat, the last match wins.
				for (StorageClass entry : CopyMachine.destItems) {
					if (entry.id.equals(root.id)) {
						existingItem = entry;
					}
				}
				if (existingItem != null) {
					// A choice of 2 replaces the existing remote entry without asking and 4 skips
					// it. Otherwise the user is asked, and a 3 or 4 from the dialog skips this
					// root.
					if (owner.userChoice == 2) {
						// A failure to delete is only printed, and the copy of this root goes
						// ahead.
						try {
							new RemoteDeleter().deleteRemote(owner.session,
									CopyMachine.destUid,
									CopyMachine.destIp, existingItem.description);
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
						// askOverwrite is expected to have set userChoice by the time it returns,
						// because the value is read on the next line.
						owner.askOverwrite(notifier, root.id);
						if (owner.userChoice == 4
								|| owner.userChoice == 3) {
							continue;
						}
						try {
							new RemoteDeleter().deleteRemote(owner.session,
									CopyMachine.destUid,
									CopyMachine.destIp, existingItem.description);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (ApiException e) {
							e.printStackTrace();
						}
					}
				}

				for (StorageClass item : root.items) {
					if (isCancelled())
						return;
					// Each item's id replaces the root's id in the dialog message.
					publishProgress(item.id);

					// For example, destRoot "/dst/", sourceRoot "/src/" and item.description "/src/a/b"
					// give "/dst" + "/a/b" = "/dst/a/b".
					String destRootTrimmed = CopyMachine.destDir
							.endsWith("/") ? CopyMachine.destDir
							.substring(0, CopyMachine.destDir.length() - 1)
							: CopyMachine.destDir;
					String destPath = destRootTrimmed
							+ item.description.substring(CopyMachine.sourceDir
									.endsWith("/") ? CopyMachine.sourceDir
									.length() - 1 : CopyMachine.sourceDir
									.length());

					Logger.log("destPath", destPath);

					com.dropbox.client2.DropboxAPI.DropboxInputStream in = null;
					FileOutputStream out = null;
					// The temp file is named after item.id; an id that leads out of the cache is refused.
					File temp = new File(owner.context
							.getExternalCacheDir(), item.id);
					if (!NetToNetMoveTask.isInsideDirectory(owner.context.getExternalCacheDir(), temp)) {
						owner.showErrorDialog(owner.context, notifier);
						continue;
					}

					try {
						// Type 2 entries become remote folders. No bytes are read for them, so
						// they add nothing to bytesCopied.
						if (item.type == 2) {
							if (!new RemoteFolderCreator()
									.createRemoteFolder(owner.session,
											CopyMachine.destUid,
											CopyMachine.destIp, destPath)) {
								owner.showErrorDialog(owner.context,
										notifier);
							}
						} else {

							// The temp file is opened for writing, creating it or truncating a
							// leftover copy with the same id.
							out = new FileOutputStream(temp);

							in = DropboxUtil.api
									.getFileStream(item.description, null);

							byte[] buffer = new byte[FileUtil
									.getBlockSize()];
							int count = -1;

							// Ends when read returns 0 or -1. On a cancel, the return still passes
							// through finally, which deletes the temp file.
							while ((count = in.read(buffer)) > 0) {
								if (isCancelled())
									return;
								out.write(buffer, 0, count);

								bytesCopied += count;
								// bytesCopied counts downloads only, against the doubled total, so
								// downloading alone reaches 50. For example, 10 MB read of a 20 MB
								// doubled total gives 50, and baseProgress adds the upload share.
								int percent = (int) (100.0 * ((double) bytesCopied
										/ totalSize));
								if (percent > lastPercent) {
									lastPercent = percent;
									progressDialog.setProgress(lastPercent
											+ baseProgress);
								}
							}

							// A cancel that lands after the last read skips the upload.
							if (!isCancelled()) {
								// A failed upload shows an error and goes on with the next item.
								// The temp file is deleted in finally.
								if (!new FileUploader()
										.uploadFile(owner.session,
												CopyMachine.destUid,
												CopyMachine.destIp,
												temp, destPath)) {
									owner.showErrorDialog(owner.context,
											notifier);
								}
							}
						}

					} catch (com.dropbox.client2.exception.DropboxException e) {
						// Every failure on one item shows an error, and the loop goes on to the
						// next item of the same root.
						owner.showErrorDialog(owner.context, notifier);
						e.printStackTrace();
					} catch (IOException e) {
						// When the I/O failure follows a cancel, the partly written remote file is
						// removed instead of showing an error.
						if (isCancelled()) {
							try {
								new RemoteDeleter().deleteRemote(
										owner.session,
										CopyMachine.destUid,
										CopyMachine.destIp, destPath);
							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (XmlPullParserException e1) {
								e1.printStackTrace();
							} catch (ApiException e1) {
								e1.printStackTrace();
							}
						} else {
							owner.showErrorDialog(owner.context, notifier);
						}

						e.printStackTrace();
					} catch (XmlPullParserException e) {
						owner.showErrorDialog(owner.context, notifier);
						e.printStackTrace();
					} catch (ApiException e) {
						owner.showErrorDialog(owner.context, notifier);
						e.printStackTrace();
					} finally {
						// This runs even on the cancel returns inside the try, so both streams are
						// closed and the temp file is deleted on success, failure and cancel
						// alike.
						try {
							if (in != null)
								in.close();
							if (out != null)
								out.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
						FileUtil.deleteRecursive(temp);
					}
				}
			}
		} else {
			// hasEnoughSpace received the size before it was doubled.
			owner.showInsufficientStorage(notifier);
		}
	}
}
