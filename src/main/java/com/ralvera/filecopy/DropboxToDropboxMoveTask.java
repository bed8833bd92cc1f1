/*
 * Moves MoveMachine's static sourceItems into destDir on Dropbox under a cancellable progress
 * dialog. moveAll sizes every source, checks space, then settles each source's clash with
 * destItems through askOverwrite and the shared decision field. Folder entries are created at the
 * destination and recorded in movedPaths. File entries are downloaded to a cache file, uploaded,
 * and then deleted at the source. movedPaths goes to owner.deleteDropboxFrom before each entry and
 * to owner.deleteDropboxAll at the end. The upload listener reads and writes transfer,
 * uploadedBytes, uploadPercent and movedPaths.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves Dropbox entries to a Dropbox destination. Each file is downloaded to the external cache
 * and then uploaded from there, so progress counts both legs.
 */
class DropboxToDropboxMoveTask extends AsyncTask<String,String,Void>
{
	/**
	 * Supplies the context, locks and dialogs, and the decision field that askOverwrite sets.
	 */
	final MoveMachine owner;
	
    ProgressDialog progressDialog;
    
    /**
     * Sum of the source sizes. moveAll doubles it before any transfer, so the download and the
     * upload each fill half of the bar.
     */
    long totalBytes = 0;
    /**
     * Bytes downloaded into cache files across all entries.
     */
    private long copiedBytes = 0;
    /**
     * Download share of the bar, which only ever rises. The dialog shows it plus uploadPercent.
     */
    int copyPercent = 0;
    /**
     * Bytes of files already fully uploaded. DropboxToDropboxMoveUploadListener adds the current file's
     * written count to this.
     */
    long uploadedBytes = 0;
    /**
     * Upload share of the bar, raised only by DropboxToDropboxMoveUploadListener.
     */
    int uploadPercent = 0;
    
    /**
     * Kept as a field so DropboxToDropboxMoveUploadListener can reach the upload in progress.
     */
    com.dropbox.client2.DropboxAPI.UploadRequest transfer;
    
    /**
     * Source folder paths recreated at the destination. The list is emptied on any failure, and a
     * cancel skips the final deleteDropboxAll call.
     */
    List movedPaths = new ArrayList();
    
    /**
     * Fragment refreshed when the task ends, cancelled or not, and handed to the dialogs.
     */
    private StorageFragment callback;

    public DropboxToDropboxMoveTask(MoveMachine owner, StorageFragment callback)
	{
		this.owner = owner;
		this.callback = callback;
	}
    
	@SuppressWarnings("deprecation")
	@Override
    protected void onPreExecute()
    {
    	// Reset so that a choice left over from an earlier run does not apply to this one.
    	owner.decision = 0;
        progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.moving), "");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), new DropboxToDropboxMoveCancelListener(this));
        progressDialog.show();
        progressDialog.setProgress(0);
        // Each acquire is matched by one release, in either onCancelled or onPostExecute, and
        // AsyncTask runs exactly one of them.
        owner.wifiLock.acquire();
        owner.wakeLock.acquire();
        
    	super.onPreExecute();
    }

	@Override
	protected Void doInBackground(String... params)
	{
		moveAll();
		return null;
	}

    @Override
	protected void onProgressUpdate(String... values)
    {
		// values[0] is the id of the source or entry now being handled.
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
    
    @Override
    protected void onCancelled()
    {
    	owner.wifiLock.release();
    	owner.wakeLock.release();
    	progressDialog.dismiss();
    	// The listing refreshes even after a cancel, because entries moved before it are already
    	// gone from the source.
    	callback.refreshPath();
        super.onCancelled();
    }
    
	@Override
    protected void onPostExecute(Void result)
    {
    	owner.wifiLock.release();
    	owner.wakeLock.release();
	    progressDialog.dismiss();
	    callback.refreshPath();
        super.onPostExecute(result);
    }
	
	private void moveAll()
    {
    	for (StorageClass item : MoveMachine.sourceItems)
    	{
    		// Reset before sizing because the inner loop later walks this list.
    		item.items = new ArrayList();
    		try
			{
				// After a failed size lookup that item adds nothing to the total and is emptied,
				// so the move skips it.
				totalBytes += DropboxUtil.totalSize(owner.context, item, item.items);
			}
			catch (com.dropbox.client2.exception.DropboxException e)
			{
				e.printStackTrace();
				item.items.clear();
			}
    	}
    	
    	Logger.log("MoveMachine", "totalSize: " + String.valueOf(totalBytes));
    	
    	// Checked before the doubling below, because every file passes through the local cache and
    	// the raw size is what must fit.
    	if (!owner.hasSpaceDropbox(totalBytes))
    	{
    		// Nothing moves when space runs short, and onPostExecute still releases the locks and
    		// refreshes.
    		owner.showLowStorageWarning(callback);
    		return;
    	}
    	
    	// every byte is counted once for the download and once for the upload
    	totalBytes *= 2;
		
		// Labelled so the empty-item and clash checks can skip straight to the next source.
		mainLoop:
		for (StorageClass item : MoveMachine.sourceItems)
		{
			// A cancel between sources stops the move, and the final deleteDropboxAll call is then
			// skipped as well.
			if (isCancelled())
				break;
			
			publishProgress(item.id);
			// A source whose items could not be collected is left where it is.
			if (item.items.isEmpty()) {
				owner.showFileMoveError(owner.context, callback);
				continue mainLoop;
			}
			StorageClass found = null;
			// There is no break, so the last destination entry with the same id is the one
			// replaced.
			for (StorageClass destItem : MoveMachine.destItems)
			{
				if (destItem.id.equals(item.id))
					found = destItem;	
			}
			if (found != null)
			{
	    		// Decision 2 replaces an existing entry without asking, and 4 skips it without
	    		// asking.
	    		if (owner.decision == 2)
	    		{
	    			try
					{
						// Replace-all deletes the clashing entry. A failed delete is only logged,
						// and the move goes on.
						DropboxUtil.api.delete(found.description);
					}
					catch (com.dropbox.client2.exception.DropboxException e)
					{
						e.printStackTrace();
					}
	    		}
	    		else
		    	{
	    			if (owner.decision == 4)
	    				continue mainLoop;
	    			
		    		owner.askOverwrite(callback, item.id);
	        		
	        		// Decision is read again because askOverwrite runs in between. A value of 3
	        		// or 4 skips this item, and any other value replaces it.
	        		if (owner.decision == 4 || owner.decision == 3)
				    	continue mainLoop;
	        		
	        		try
					{
						// Any answer other than 3 or 4 deletes the clashing entry before the move.
						DropboxUtil.api.delete(found.description);
					}
					catch (com.dropbox.client2.exception.DropboxException e)
					{
						e.printStackTrace();
					}
		    	}
			}
			// Labelled so a cancel during a download can leave this source's entries at once.
			innerLoop:
			for (StorageClass innerItem : item.items)
			{
				// A plain break ends only this source's entries, and the outer loop then sees the
				// cancel and stops.
				if (isCancelled())
					break;
				
				publishProgress(innerItem.id);
		        
		    	// Swaps the source root for the destination root and keeps the leading slash. With
		    	// destRoot "/b/", sourceRoot "/a/" and "/a/x/y.txt", the result is "/b/x/y.txt".
		    	String destPath = (MoveMachine.destDir.endsWith("/") ? MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1) : MoveMachine.destDir) + innerItem.description.substring(MoveMachine.sourceDir.endsWith("/") ? MoveMachine.sourceDir.length() - 1 : MoveMachine.sourceDir.length());
		    	
		        Logger.log("destPath", destPath);
		        
		        com.dropbox.client2.DropboxAPI.DropboxInputStream in = null;
		        FileOutputStream out = null;
		        FileInputStream uploadIn = null;
		        
		        // Named by the entry id. The finally block removes it after every entry, including
		        // folders and failures.
		        File tempFile = new File(owner.context.getExternalCacheDir(), innerItem.id);
		        
		        // The source parent of this entry. Together with movedPaths, it is handed to
		        // deleteDropboxFrom before this entry is moved.
		        String sourceParentPath = DropboxUtil.parentPath(innerItem.description);
		        
		        owner.deleteDropboxFrom(movedPaths, sourceParentPath);
		        
				try
				{
			        // Type 2 is handled as a folder: it is recreated at destPath, and its source
			        // path is added to movedPaths.
			        if (innerItem.type == 2)
			        {
			        	Logger.log("Creating...", destPath);
			        	DropboxUtil.api.createFolder(destPath);
			        	movedPaths.add(innerItem.description);
			        }
			        else
			        {
			        	Logger.log("Moving...", innerItem.description);
			        	out = new FileOutputStream(tempFile);
						in = DropboxUtil.api.getFileStream(innerItem.description, null);
						
				    	int readCount = 0;
				        byte[] block = new byte[FileUtil.getBlockSize()];
				         
			            // The loop stops at end of stream (-1) and also on a read that returns 0
			            // bytes.
			            while ((readCount = in.read(block)) > 0)
			            {
			            	// Breaking here leaves a partial temp file, and the check after the
			            	// loop ends the entry before any upload.
			            	if (isCancelled())
			                   	break;
			            	out.write(block, 0, readCount);
			            	copiedBytes += readCount;
			            	// Since totalBytes is doubled, a complete download reaches 50 and the
			            	// upload adds the other 50. For example, 50 of 200 bytes gives 25.
			            	int percentNow = (int)(((double)copiedBytes / totalBytes)*100);
			            	if (percentNow > copyPercent)
			            	{
			            		copyPercent = percentNow;
			            		progressDialog.setProgress(copyPercent + uploadPercent);
			            	}
			            }
			            // A cancel during the download stops the whole item. The finally block
			            // still closes the streams and removes the temp file.
			            if (isCancelled())
			            {
			               	movedPaths.clear();
				           	break innerLoop;
			            }
			            
			            uploadIn = new FileInputStream(tempFile);
			            // transfer is set before upload runs so the listener can abort it. The
			            // length is the size of the temp file on disk.
			            transfer = DropboxUtil.api.putFileRequest(destPath, uploadIn, tempFile.length(), null, new DropboxToDropboxMoveUploadListener(this));
			            transfer.upload();
			            // Added only after the full upload, so the listener's count for the next
			            // file starts from here.
			            uploadedBytes += tempFile.length();
			            // Reached only if the upload call returns without throwing, so a failed
			            // transfer leaves the source in place.
			            DropboxUtil.api.delete(innerItem.description);
			        }
				}
				catch (FileNotFoundException e)
			    {
					// Any failure empties movedPaths, so deleteDropboxAll later gets only folders
					// recorded after this point. It then shows an error and goes on to the next
					// entry.
					movedPaths.clear();
					owner.showFileMoveError(owner.context, callback);
					e.printStackTrace();
			    }
				catch (com.dropbox.client2.exception.DropboxException e)
				{
					movedPaths.clear();
					owner.showFileMoveError(owner.context, callback);
					e.printStackTrace();
				}
				catch (IOException e)
				{
					movedPaths.clear();
					owner.showFileMoveError(owner.context, callback);
					e.printStackTrace();
				}
				finally
				{
				    // All three streams are closed on every exit, including break and exceptions,
				    // before the temp file is removed.
				    try
				    {
				    	if (in != null)
				    		in.close();
				        if (out != null)
				        	out.close();
				        if (uploadIn != null)
				        	uploadIn.close();
				    } catch (IOException e)
				    {
				        e.printStackTrace();
				    }
				    FileUtil.deleteRecursive(tempFile);
				}
			}
		}
        
        // A cancel leaves the source folders: they may still hold what was not moved.
        if (!isCancelled())
            owner.deleteDropboxAll(movedPaths);
    }
}
