/*
 * Moves Dropbox entries to local storage on an AsyncTask. It first sizes every root in
 * MoveMachine.sourceItems, then copies each root's items, asking through owner when a destination
 * entry has the same id. Each file is streamed straight to its local path and its Dropbox source
 * is deleted once written. Folder paths recreated locally collect in movedPaths, which is passed
 * to deleteDropboxFrom before each item and to deleteDropboxAll at the end. Any failure or cancel
 * empties that list. onPreExecute takes the Wi-Fi and wake locks, and whichever of onPostExecute
 * or onCancelled runs releases them and refreshes both fragments.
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves Dropbox entries to local storage, writing each file straight to its destination path. A
 * source entry is deleted only after its copy completes.
 */
class DropboxToLocalMoveTask extends AsyncTask<String, String, Void>
{
	/**
	 * Gives the context, the locks, the overwrite prompt with its decision field, and the Dropbox
	 * clean-up calls.
	 */
	final MoveMachine owner;
	
	private ProgressDialog progressDialog;
    
    /**
     * totalBytes is the sum from the sizing pass. copiedBytes grows per block written, and
     * copyPercent is the highest percent shown so far.
     */
    private long totalBytes = 0;
    private long copiedBytes = 0;
    private int copyPercent = 0;
    
    /**
     * moveCallback receives error dialogs and overwrite prompts. Both fragments are refreshed at
     * the end because a move changes source and destination alike.
     */
    private StorageFragment moveCallback;
    private StorageFragment finishCallback;
    /**
     * The current destination file.
     */
    private File destFile;
    /**
     * The destination file whose copy a cancel cut short, kept as a field so onCancelled can
     * remove it.
     */
    private File partialFile;
    
    public DropboxToLocalMoveTask(MoveMachine owner, StorageFragment moveCallback, StorageFragment finishCallback)
	{
		this.owner = owner;
		this.moveCallback = moveCallback;
		this.finishCallback = finishCallback;
	}
    
	@SuppressWarnings("deprecation")
	@Override
    protected void onPreExecute()
    {
    	// Reset so that a choice left over from an earlier run does not apply to this one.
    	owner.decision = 0;
        progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.moving), "");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), new DropboxToLocalMoveCancelListener(this));
        progressDialog.show();
        progressDialog.setProgress(0);
        // Each acquire is matched by one release, in either onCancelled or onPostExecute.
        owner.wifiLock.acquire();
        owner.wakeLock.acquire();
        
    	super.onPreExecute();
    }

	@Override
	protected Void doInBackground(String... params)
	{
		// All work, including the Dropbox deletes, runs here on the background thread.
		moveAll();
		return null;
	}

    @Override
	protected void onProgressUpdate(String... values)
    {
		// values[0] is the id of the root or item now being handled.
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
    
    @Override
    protected void onCancelled()
    {
    	owner.wifiLock.release();
    	owner.wakeLock.release();
    	// Removes the partly written file of a mid-copy cancel.
    	if (partialFile != null)
    		FileUtil.deleteRecursive(partialFile);
    	moveCallback.refreshPath();
    	finishCallback.refreshPath();
        super.onCancelled();
    }
    
	@Override
    protected void onPostExecute(Void result)
    {
    	owner.wifiLock.release();
    	owner.wakeLock.release();
	    progressDialog.dismiss();
		moveCallback.refreshPath();
    	finishCallback.refreshPath();
        super.onPostExecute(result);
    }
	
	private void moveAll()
    {
    	for (StorageClass item : MoveMachine.sourceItems)
    	{
    		// A fresh list per run, so entries from an earlier run do not pile up.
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
    	
    	// Source folder paths recreated locally. The list is emptied on any failure, and a cancel
    	// skips the final deleteDropboxAll call.
    	List movedPaths = new ArrayList();
		
		// The label lets the nested prompt code skip to the next root with continue mainLoop.
		mainLoop:
		for (StorageClass item : MoveMachine.sourceItems)
		{
			if (isCancelled())
				break;
			
			publishProgress(item.id);
			// A source whose items could not be collected is left where it is.
			if (item.items.isEmpty()) {
				owner.showFileMoveError(owner.context, moveCallback);
				continue mainLoop;
			}
			StorageClass found = null;
			// There is no break, so when ids repeat the last matching destination entry is used.
			for (StorageClass destItem : MoveMachine.destItems)
			{
				if (destItem.id.equals(item.id))
					found = destItem;	
			}
			if (found != null)
			{
	    		// Decision 2 replaces an existing local entry without asking, and 4 skips it
	    		// without asking.
	    		if (owner.decision == 2)
	    		{
					FileUtil.deleteRecursive(new File(found.description));
	    		}
	    		else
		    	{
	    			if (owner.decision == 4)
	    				continue mainLoop;
	    			
		    		owner.askOverwrite(moveCallback, item.id);
	        		
	        		// Read again after askOverwrite. A value of 3 or 4 skips this item, and any
	        		// other value deletes the existing copy first.
	        		if (owner.decision == 4 || owner.decision == 3)
				    	continue mainLoop;
	        		
	        		FileUtil.deleteRecursive(new File(found.description));
		    	}
			}
			// The label lets the cancel branch stop this root's items with break innerLoop, after
			// which the outer check ends the run.
			innerLoop:
			for (StorageClass innerItem : item.items)
			{
				// This break leaves only the item loop. The next root's isCancelled check then
				// ends the outer loop.
				if (isCancelled())
					break;
				
				publishProgress(innerItem.id);
		        
		    	// Same root swap as in the Dropbox move. With destRoot "/b", sourceRoot "/a/" and
		    	// "/a/x/y.txt", the result is "/b/x/y.txt".
		    	String destPath = (MoveMachine.destDir.endsWith("/") ? MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1) : MoveMachine.destDir) + innerItem.description.substring(MoveMachine.sourceDir.endsWith("/") ? MoveMachine.sourceDir.length() - 1 : MoveMachine.sourceDir.length());
		    	
		        Logger.log("destPath", destPath);
		        
				// Kept in a field so that the cancel branch can copy it into partialFile.
				destFile = new File(destPath);
		        com.dropbox.client2.DropboxAPI.DropboxInputStream in = null;
		        FileOutputStream out = null;
		        
		        // Example: an item "/a/x/y.txt" gives the parent path of that entry, which is
		        // passed on with movedPaths.
		        String sourceParentPath = DropboxUtil.parentPath(innerItem.description);
		        
		        // Called for every item before it is handled, passing movedPaths as it stands and
		        // this item's source parent path.
		        owner.deleteDropboxFrom(movedPaths, sourceParentPath);
		        
				try
				{
			        if (innerItem.type == 2)
			        {
			        	Logger.log("Creating...", destPath);
			        	new RemoteFolderCreator().ensureDirectory(destFile);
			        	FileUtil.scanDirectory(owner.context, destFile);
			        	// A folder is recorded only after ensureDirectory and the scan both return
			        	// without an exception.
			        	movedPaths.add(innerItem.description);
			        }
			        else
			        {
			        	Logger.log("Moving...", innerItem.description);
			        	// Opening the stream creates the file, or truncates an existing one,
			        	// before the first Dropbox read.
			        	out = new FileOutputStream(destFile);
						in = DropboxUtil.api.getFileStream(innerItem.description, null);
						
				    	int readCount = 0;
				        byte[] block = new byte[FileUtil.getBlockSize()];
				         
			            // Ends when read returns 0 or -1. On a cancel, the block just read is not
			            // written.
			            while ((readCount = in.read(block)) > 0)
			            {
			            	if (isCancelled())
			                   	break;
			            	out.write(block, 0, readCount);
			            	copiedBytes += readCount;
			            	// There is only one leg here, so totalBytes is not doubled and a full
			            	// copy reaches 100. For example, 30 of 120 bytes gives 25.
			            	int percentNow = (int)(((double)copiedBytes / totalBytes)*100);
			            	if (percentNow > copyPercent)
			            	{
			            		copyPercent = percentNow;
			            		progressDialog.setProgress(copyPercent);
			            	}
			            }
			            // Runs even after a cancel break, so the partial file is scanned before
			            // onCancelled deletes it.
			            FileUtil.scanFile(owner.context, destFile);
			            // A cancel mid-file stops this item, and onCancelled then removes the
			            // partial file.
			            if (isCancelled())
			            {
			               	partialFile = destFile;
			               	// Cleared so that no recorded folder is passed on after a cut-short
			               	// file.
			               	movedPaths.clear();
				           	break innerLoop;
			            }
			            
			            // Reached only after the whole file was written without a cancel, so the
			            // source survives any failure.
			            DropboxUtil.api.delete(innerItem.description);
			        }
				}
				catch (FileNotFoundException e)
			    {
					// Every failure empties movedPaths, so no folder recorded before it reaches
					// deleteDropboxFrom or deleteDropboxAll. The loop then goes on to the next
					// item.
					movedPaths.clear();
					owner.showFileMoveError(owner.context, moveCallback);
					e.printStackTrace();
			    }
				catch (com.dropbox.client2.exception.DropboxException e)
				{
					movedPaths.clear();
					owner.showFileMoveError(owner.context, moveCallback);
					e.printStackTrace();
				}
				catch (IOException e)
				{
					movedPaths.clear();
					owner.showFileMoveError(owner.context, moveCallback);
					e.printStackTrace();
				}
				finally
				{
				    // Both streams are closed on success, failure and cancel alike. A failure to
				    // close is only printed.
				    try
				    {
				    	if (in != null)
				    		in.close();
				        if (out != null)
				        	out.close();
				    } catch (IOException e)
				    {
				        e.printStackTrace();
				    }
				}
			}
		}
        
        // A cancel leaves the source folders: they may still hold what was not moved.
        if (!isCancelled())
            owner.deleteDropboxAll(movedPaths);
    }
}
