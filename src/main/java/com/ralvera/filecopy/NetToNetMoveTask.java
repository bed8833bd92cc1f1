/*
 * Moves items between two network hosts: each file is downloaded into the external cache and
 * uploaded to the destination, and it is deleted from the source only after the upload reports
 * success. Folders are created on the destination. moveFiles sizes all selected items, refuses to
 * start when hasSpaceRemote fails, then walks each item list and settles name conflicts by
 * deleting the destination entry. Folders created during the run are collected and passed to the
 * MoveMachine delete helpers, and any failure clears them. NetToNetMoveCancelListener and
 * NetToNetMoveProgressHandler reach back into this task's fields.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.CopyUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

class NetToNetMoveTask extends AsyncTask<String, String, Void> {
	final MoveMachine job;
	ProgressDialog progressDialog;
	/**
	 * Created with the task; registered with the session only when the space check passes.
	 */
	Handler handler = new NetToNetMoveProgressHandler(this);
	private StorageFragment callback;
	
	public NetToNetMoveTask( final MoveMachine job,
							   final StorageFragment callback ) {
		this.job = job;
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		// Clears the conflict decision so this run asks again at its first name conflict.
		job.decision = 0;
		
		// The cancel listener only ever sets this flag, so each run clears it first.
		job.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(job.context,
		        job.context.getString(R.string.moving), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
		        job.context.getString(R.string.cancel),
		        new NetToNetMoveCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		
		// Released in onCancelled or onMoveFinished, exactly one of which runs after
		// doInBackground.
		job.wifiLock.acquire();
		job.wakeLock.acquire();
		
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		moveFiles();
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled() {
		job.wifiLock.release();
		job.wakeLock.release();
		progressDialog.dismiss();
		callback.refreshPath();
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onMoveFinished(result);
	}
	
	protected void onMoveFinished(Void result) {
		job.wifiLock.release();
		job.wakeLock.release();
		progressDialog.dismiss();
		callback.refreshPath();
		super.onPostExecute(result);
	}
	
	private void moveFiles() {
		long totalSize = 0;
		// First pass: a failed collection empties that item's list and adds nothing to the total,
		// so the second pass reports it with an error and leaves it on the source.
		for (StorageClass item : MoveMachine.sourceItems) {
			item.items = new ArrayList<StorageClass>();
			try {
				totalSize += CopyUtil.collectItems(
				        job.session,
				        MoveMachine.sourceUid,
				        MoveMachine.sourceIp,
				        job.context,
				        item,
				        item.items);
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
		
		Logger.debug("MoveMachine", "totalSize: " + String.valueOf(totalSize));
		
		// When space is short, this returns before any item is touched and before the handler is
		// registered; onMoveFinished still runs and releases the locks.
		if (job.hasSpaceRemote(MoveMachine.destUid, MoveMachine.destIp, totalSize)) {
			// Twice the total, because each file passes through the session twice: once down to
			// the cache and once up to the destination.
			job.session.setProgressHandler(handler, 2 * totalSize);
		} else {
			job.showLowStorageWarning(callback);
			return;
		}
		
		// Source descriptions of folders created on the destination during this run; each failure
		// clears it, so folders collected before the latest failure never reach deleteRemoteFrom
		// or deleteRemoteAll.
		List<String> createdPaths = new ArrayList<String>();
		topLoop: for (StorageClass sourceTopItem : MoveMachine.sourceItems) {
			if (this.isCancelled()) break;
			
			publishProgress(sourceTopItem.id);
			// A source whose items could not be collected is left where it is.
			if (sourceTopItem.items.isEmpty()) {
				job.showFileMoveError(job.context, callback);
				continue topLoop;
			}
			
			StorageClass destTopItem = null;
			// Without a break, the last destination entry with the same id is the one deleted.
			for (StorageClass item : MoveMachine.destItems) {
				if (item.id.equals(sourceTopItem.id))
					destTopItem = item;
			}
			// decision 2 deletes the destination entry without asking and 4 skips without asking;
			// otherwise askOverwrite must store a new decision before it returns, then 3 or 4
			// skips and any other value deletes.
			if (destTopItem != null) {
				// An entry of the same name already exists at the destination
				if ( job.decision == 2 ) {
					// Delete errors are only logged, and the move of this item goes ahead.
					try {
						new RemoteDeleter().deleteRemote(
								job.session,
								MoveMachine.destUid,
								MoveMachine.destIp,
								destTopItem.description);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (ApiException e) {
						e.printStackTrace();
					}
				} else {
					if ( job.decision == 4 ) {
						continue topLoop;
					}
					job.askOverwrite(callback, sourceTopItem.id);
					if ( job.decision == 4 || job.decision == 3 ) {
						continue topLoop;
					}
					try {
						new RemoteDeleter().deleteRemote(
								job.session,
								MoveMachine.destUid,
								MoveMachine.destIp,
								destTopItem.description);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (ApiException e) {
						e.printStackTrace();
					}
				}
			}
			
			nextLoop: for (StorageClass item : sourceTopItem.items ){
				if (this.isCancelled()) break topLoop;
				
				publishProgress(item.id);
				
				// For example destDir "/b/", sourceDir "/a" and description "/a/x/y.txt" give
				// "/b/x/y.txt"; descriptions must begin with sourceDir.
				String destPath = (MoveMachine.destDir.endsWith("/")?
                        MoveMachine.destDir.substring(
                        		0,
                        		MoveMachine.destDir.length() - 1):
                        MoveMachine.destDir );
				String sourceRoot = (MoveMachine.sourceDir.endsWith("/")?
											   MoveMachine.sourceDir.substring(
												   0,
												   MoveMachine.sourceDir.length()-1):
											   MoveMachine.sourceDir);
				destPath += item.description.substring(
							sourceRoot.length() );
				
				Logger.debug("destPath", destPath);
				// Built for every item, folders included, under the item's id; the finally block
				// deletes it after each item, whatever the outcome.
				File cacheFile = new File(
						job.context.getExternalCacheDir(),
						item.id);
				
				// An id such as ".." resolves to the cache's parent and is rejected, and so is an
				// id that resolves to the cache directory itself.
				if (!isInsideDirectory(job.context.getExternalCacheDir(), cacheFile)) {
					job.showFileMoveError(job.context, callback);
					continue nextLoop;
				}
				
				String parentPath = CopyUtil.getParentPath(item.description);
				// Runs before each item that passed the cache check, handing over the collected
				// folders with this item's source parent path.
				job.deleteRemoteFrom(createdPaths, parentPath);
				
				try {
					if (item.type == 2) {
						Logger.debug("Creating...", destPath);
						// Only a folder created successfully is collected; a failure shows an
						// error and leaves the list as it is.
						if (new RemoteFolderCreator().createRemoteFolder(
                        		job.session,
								MoveMachine.destUid,
								MoveMachine.destIp,
								destPath)) {
                        	createdPaths.add(item.description);
                        } else {
                        	job.showFileMoveError(job.context, callback);
                        	
                        	continue nextLoop;
                        }
                    } else {
						Logger.debug("Moving...", item.description);
                        
                        new FileDownloader().downloadFile(
                        		job.session,
								MoveMachine.sourceUid,
                        		MoveMachine.sourceIp, 
                        		item.path, 
                        		cacheFile );
                        
                        // A cancel seen after the download skips both the upload and the source
                        // delete, and it clears the list so no source folder is handed on.
                        if (this.isCancelled()) {
                        	createdPaths.clear();
                        	break topLoop;
                        } else {
	                        // The source file is deleted only after the upload returns true; an
	                        // XML or API error from that delete reaches the catches below, which
	                        // clear the list and show an error.
	                        if ( new FileUploader().uploadFile(
	                        		job.session,
									MoveMachine.destUid,
									MoveMachine.destIp,
									cacheFile,
		                            destPath ) ) {
								new RemoteDeleter().deleteRemote(
										job.session,
										MoveMachine.sourceUid,
										MoveMachine.sourceIp,
										item.description);
	                        } else {
	                        	createdPaths.clear();
	                        	job.showFileMoveError(
	                        			job.context, callback);
	                        	
	                        	continue nextLoop;
	                        }
                        }
                    }
				} catch (XmlPullParserException e) {
					createdPaths.clear();
					job.showFileMoveError(job.context, callback);
					e.printStackTrace();
				} catch (IOException e) {
					// After a cancel, whatever exists at destPath is deleted and no error is
					// shown; without a cancel, the error dialog appears and the destination is
					// left alone.
					if (this.isCancelled()) {
						try {
							new RemoteDeleter().deleteRemote(
									job.session,
									MoveMachine.destUid,
									MoveMachine.destIp,
									destPath);
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (XmlPullParserException e1) {
							e1.printStackTrace();
						} catch (ApiException e1) {
							e1.printStackTrace();
						}
					} else {
						job.showFileMoveError(job.context, callback);
					}
					
					createdPaths.clear();
					e.printStackTrace();
				} catch (ApiException e) {
					createdPaths.clear();
					job.showFileMoveError(job.context, callback);
					e.printStackTrace();
				} finally {
					// Runs for every item that passed the cache check, including folders and
					// failures.
					FileUtil.deleteRecursive(cacheFile);
				}
			}	
		}
		
		// A cancel leaves the source folders: they may still hold what was not moved.
		if (!isCancelled())
			job.deleteRemoteAll(createdPaths);
	}
	
	/**
	 * Unlike isWithinDirectory, the base itself does not count as inside. For example, with base
	 * "/cache", "/cache/x" passes, while "/cache" and "/cache2/x" fail. Canonical paths resolve
	 * ".." and links first, and a path that cannot be resolved counts as outside.
	 */
	static boolean isInsideDirectory(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ?
					basePath : basePath + File.separator;
			return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}
}
