/*
 * Copies network items chosen in CopyMachine into a local folder on an AsyncTask, with a
 * cancellable progress dialog and the job's Wi-Fi and wake locks held until it ends.
 * doInBackground runs copyFiles, which first fills and sizes each selected top item's item list,
 * then walks those lists, settles name conflicts with existing local entries, and creates folders
 * or downloads files. Item ids reach the dialog text through publishProgress and onProgressUpdate,
 * while numeric progress arrives through the handler registered on the session. Hosts, directories
 * and item lists come from the static fields of CopyMachine.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.CopyUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

/**
 * Copies drive items to a phone folder: each file is downloaded to its place under destRoot, and
 * the drive keeps its originals.
 */
class NetToLocalCopyTask extends AsyncTask<String, String, Void> {
	final CopyMachine job;
	ProgressDialog progressDialog;
	/**
	 * Built together with the task, so it belongs to the thread that creates the task; copyFiles
	 * registers it on the session once the total size is known.
	 */
	Handler handler = new NetToLocalCopyProgressHandler(this);
	private StorageFragment sourceCallback, destCallback;
	
	public NetToLocalCopyTask( final CopyMachine job,
						   final StorageFragment sourceCallback,
						   final StorageFragment destCallback ) {
		this.job = job;
		
		this.sourceCallback = sourceCallback;
		this.destCallback = destCallback;
	}
	
	@Override
	protected void onPreExecute() {
		// Resets the conflict choice on every run, so a choice stored by an earlier copy is not
		// applied without asking.
		job.userChoice = 0;
		
		// The cancel listener sets this flag and nothing else here clears it, so a run that
		// follows a cancelled one must clear it first.
		job.session.setCancelled(false);
		progressDialog = ProgressDialogs.createProgress(job.context,
		        job.context.getString(R.string.copying), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
		        job.context.getString(R.string.cancel),
		        new NetToLocalCopyCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		
		// Locks taken here are released in exactly one of onCancelled or onCopyFinished, because
		// AsyncTask calls only one of them after doInBackground ends.
		job.wifiLock.acquire();
		job.wakeLock.acquire();
		
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		copyFiles();
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// values[0] is the item id passed to publishProgress.
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute once the task is cancelled; both panes are refreshed
		// because items copied before the cancel stay on disk.
		job.wifiLock.release();
		job.wakeLock.release();
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		destCallback.refreshPath();
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onCopyFinished(result);
	}
	
	protected void onCopyFinished(Void result) {
		job.wifiLock.release();
		job.wakeLock.release();
		progressDialog.dismiss();
		sourceCallback.refreshPath();
		destCallback.refreshPath();
		super.onPostExecute(result);
	}
	
	private void copyFiles() {
		long totalSize = 0;
		// First pass: each top item gets a fresh list from CopyUtil.collectItems, and its returned
		// size is added to the total; when collecting throws, the sum is skipped and the list is
		// emptied so the second pass reports and skips that item.
		for (StorageClass item : CopyMachine.sourceItems) {
			item.items = new ArrayList<StorageClass>();
			try {
				totalSize += CopyUtil.collectItems(
				        job.session,
				        CopyMachine.sourceUid,
				        CopyMachine.sourceIp,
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
		
		Logger.debug("CopyMachine", "totalSize: " + String.valueOf(totalSize));
		// The local tasks pass the plain total, while the network-to-network tasks pass twice the
		// total.
		job.session.setProgressHandler(handler, totalSize);
		
		// isCancelled is checked only here and before each child, so a cancel during a download
		// takes effect once the download call returns or throws.
		topLoop: for (StorageClass sourceTopItem : CopyMachine.sourceItems) {
			if (this.isCancelled()) break;
			
			publishProgress(sourceTopItem.id);
			// A source whose items could not be collected is left where it is.
			if (sourceTopItem.items.isEmpty()) {
				job.showErrorDialog(job.context, sourceCallback);
				continue topLoop;
			}
			
			StorageClass destTopItem = null;
			// No break on a match, so the last destination entry with the same id is the one
			// compared and deleted.
			for (StorageClass item : CopyMachine.destItems) {
				if (item.id.equals(sourceTopItem.id))
					destTopItem = item;
			}
			// userChoice 2 deletes the local entry without asking and 4 skips it without asking;
			// any other value calls askOverwrite, which must have stored the new choice by the
			// time it returns, and then 3 or 4 skips while anything else deletes the entry before
			// copying.
			if (destTopItem != null) {
				// An entry of the same name already exists at the destination
				if ( job.userChoice == 2 ) {
					FileUtil.deleteRecursive(new File(destTopItem.description));
				} else {
					if ( job.userChoice == 4 ) {
						continue topLoop;
					}
					job.askOverwrite(sourceCallback, sourceTopItem.id);
					if ( job.userChoice == 4 || job.userChoice == 3 ) {
						continue topLoop;
					}
					FileUtil.deleteRecursive(new File(destTopItem.description));
				}
			}
			
			nextLoop: for (StorageClass item : sourceTopItem.items ){
				if (this.isCancelled()) break topLoop;
				
				publishProgress(item.id);
				
				// Maps the source path onto destDir; for example destDir "/sdcard/b/", sourceDir
				// "/a" and description "/a/x/y.txt" give "/sdcard/b" plus "/x/y.txt", that is
				// "/sdcard/b/x/y.txt", so every description must begin with sourceDir.
				String destPath = (CopyMachine.destDir.endsWith("/")?
				                            CopyMachine.destDir.substring(
                                            		0,
                                            		CopyMachine.destDir.length() - 1):
                                            CopyMachine.destDir );
				String sourceRoot = (CopyMachine.sourceDir.endsWith("/")?
											   CopyMachine.sourceDir.substring(
												   0,
												   CopyMachine.sourceDir.length()-1):
											   CopyMachine.sourceDir);
				destPath += item.description.substring(
							sourceRoot.length() );
				
				Logger.debug("destPath", destPath);
				
				File localDest = new File(
						destPath);
				
				// A description with ".." segments, such as "/a/../../x", resolves outside destDir
				// and is skipped with an error, while the remaining items carry on.
				if (!NetToLocalMoveTask.isWithinDirectory(new File(CopyMachine.destDir), localDest)) {
					job.showErrorDialog(job.context, sourceCallback);
					continue nextLoop;
				}
				
				try {
					// Items of type 2 only get a local directory and a directory scan; nothing is
					// downloaded for them.
					if (item.type == 2) {
						Logger.debug("Creating...", destPath);
						new RemoteFolderCreator().ensureDirectory(localDest);
						
						FileUtil.scanDirectory(job.context, localDest);
						
						continue nextLoop;
					}
					
					Logger.debug("Copying...", item.description);
                            
                    new FileDownloader().downloadFile(
                    		job.session,
							CopyMachine.sourceUid,
                    		CopyMachine.sourceIp, 
                    		item.path, 
                    		localDest );
                    
                    FileUtil.scanFile(job.context, localDest);
                    
                } catch (IOException e) {
                	// a cancelled download has already removed its partial file
                	if (!this.isCancelled())
                		job.showErrorDialog(job.context, sourceCallback);
                	
					e.printStackTrace();
					continue nextLoop;
				}
			}	
		}
	}
}
