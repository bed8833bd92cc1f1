/*
 * Moves network items chosen in MoveMachine into a local folder: each file is downloaded under
 * destDir and then deleted from the source host, and folders are recreated locally. onPreExecute
 * resets state, shows the cancellable dialog and takes the locks. moveFiles sizes every top item,
 * then walks the item lists. Exactly one of onCancelled or onMoveFinished undoes that setup.
 * Source folders whose local copies exist are collected in createdPaths and passed to the
 * MoveMachine delete helpers. The static isWithinDirectory check is shared with
 * NetToLocalCopyTask.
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

class NetToLocalMoveTask extends AsyncTask<String, String, Void> {
	final MoveMachine job;
	ProgressDialog progressDialog;
	/**
	 * Created with the task on the creating thread; moveFiles registers it with the session
	 * together with the total size.
	 */
	Handler handler = new NetToLocalMoveProgressHandler(this);
	private StorageFragment sourceCallback, destCallback;
	
	public NetToLocalMoveTask( final MoveMachine job,
						   final StorageFragment sourceCallback,
						   final StorageFragment destCallback ) {
		this.job = job;
		
		this.sourceCallback = sourceCallback;
		this.destCallback = destCallback;
	}
	
	@Override
	protected void onPreExecute() {
		// Clears the conflict decision, so every run asks again at its first name conflict.
		job.decision = 0;
		
		// Clears a cancel left by an earlier run, since the cancel listener only ever sets this
		// flag.
		job.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(job.context,
		        job.context.getString(R.string.moving), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
		        job.context.getString(R.string.cancel),
		        new NetToLocalMoveCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		
		// Released in onCancelled or onMoveFinished, exactly one of which AsyncTask runs after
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
		sourceCallback.refreshPath();
		destCallback.refreshPath();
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
		sourceCallback.refreshPath();
		destCallback.refreshPath();
		super.onPostExecute(result);
	}
	
	private void moveFiles() {
		long totalSize = 0;
		// First pass: fills and sizes each top item; a failure empties its list and adds nothing,
		// so the second pass reports that item and leaves its source untouched.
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
		// The plain total is used because each file passes through the session once, by download
		// only.
		job.session.setProgressHandler(handler, totalSize);
		
		// Source descriptions of folders created locally during this run; every transfer failure
		// clears it, so folders collected before the latest failure never reach deleteRemoteFrom
		// or deleteRemoteAll.
		List<String> createdPaths = new ArrayList<String>();
		topLoop: for (StorageClass sourceTopItem : MoveMachine.sourceItems) {
			if (this.isCancelled()) break;
			
			publishProgress(sourceTopItem.id);
			// A source whose items could not be collected is left where it is.
			if (sourceTopItem.items.isEmpty()) {
				job.showFileMoveError(job.context, sourceCallback);
				continue topLoop;
			}
			
			StorageClass destTopItem = null;
			// Without a break, the last destination entry with the same id wins.
			for (StorageClass item : MoveMachine.destItems) {
				if (item.id.equals(sourceTopItem.id))
					destTopItem = item;
			}
			// decision 2 deletes the local entry without asking and 4 skips without asking;
			// otherwise askOverwrite must store a new decision before it returns, then 3 or 4
			// skips and any other value deletes the local entry before moving.
			if (destTopItem != null) {
				// An entry of the same name already exists at the destination
				if ( job.decision == 2 ) {
					FileUtil.deleteRecursive(new File(destTopItem.description));
				} else {
					if ( job.decision == 4 ) {
						continue topLoop;
					}
					job.askOverwrite(sourceCallback, sourceTopItem.id);
					if ( job.decision == 4 || job.decision == 3 ) {
						continue topLoop;
					}
					FileUtil.deleteRecursive(new File(destTopItem.description));
				}
			}
			
			nextLoop: for (StorageClass item : sourceTopItem.items ){
				if (this.isCancelled()) break topLoop;
				
				publishProgress(item.id);
				
				// For example destDir "/sdcard/b", sourceDir "/a/" and description "/a/x/y.txt"
				// give "/sdcard/b/x/y.txt"; descriptions must begin with sourceDir.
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
				
				File localDest = new File(
						destPath);
				
				// Items resolving outside destDir are skipped with an error, and their source is
				// left in place.
				if (!isWithinDirectory(new File(MoveMachine.destDir), localDest)) {
					job.showFileMoveError(job.context, sourceCallback);
					continue nextLoop;
				}
				
				// Runs before each item that passed the check, handing over the collected folders
				// with this item's source parent path.
				job.deleteRemoteFrom(createdPaths, CopyUtil.getParentPath(item.description));
				
				try {
					// Type 2 items only get a local directory and a scan; they have no source file
					// to delete here.
					if (item.type == 2) {
						Logger.debug("Creating...", destPath);
						new RemoteFolderCreator().ensureDirectory(localDest);
						
						FileUtil.scanDirectory(job.context, localDest);

						// Added only after ensureDirectory returns without throwing.
						createdPaths.add(item.description);
						
						continue nextLoop;
					}
					
					Logger.debug("Moving...", item.description);
                            
                    new FileDownloader().downloadFile(
                    		job.session,
							MoveMachine.sourceUid,
                    		MoveMachine.sourceIp, 
                    		item.path, 
                    		localDest );
                    
                    FileUtil.scanFile(job.context, localDest);
                    
                    // Checked after the download, so a cancelled run never deletes the source of a
                    // file whose download may have been cut short; clearing createdPaths also
                    // keeps every source folder.
                    if (this.isCancelled()) {
                    	createdPaths.clear();
                    	break topLoop;
                    }
                    
                    // XML and API errors from the source delete are only logged and the move
                    // carries on, leaving that source file in place; an IOException reaches the
                    // outer catch instead.
                    try {
						new RemoteDeleter().deleteRemote(
								job.session,
								MoveMachine.sourceUid,
								MoveMachine.sourceIp,
								item.description);
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}  catch (ApiException e) {
						e.printStackTrace();
					}
                    
                } catch (IOException e) {
                	// After a failed transfer, no folder collected so far is handed to the delete
                	// helpers.
                	createdPaths.clear();
                	
                	job.showFileMoveError(job.context, sourceCallback);
                	
					e.printStackTrace();
					continue nextLoop;
				}
			}	
		}
		
		// A cancel leaves the source folders: they may still hold what was not moved.
		if (!isCancelled())
			job.deleteRemoteAll(createdPaths);
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first, and the
	 * base itself counts as inside. The separator suffix stops "/sdcard/b2/x" from matching base
	 * "/sdcard/b", and a path that cannot be resolved counts as outside.
	 */
	static boolean isWithinDirectory(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ?
					basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
