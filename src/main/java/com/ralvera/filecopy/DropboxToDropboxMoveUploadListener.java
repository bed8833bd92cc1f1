/*
 * Upload progress listener for DropboxToDropboxMoveTask. It writes the task's uploadPercent and
 * dialog directly, and it reaches the running upload through the task's transfer field.
 */
package com.ralvera.filecopy;

/**
 * Upload progress callback. The written count is per file, so uploadedBytes supplies the bytes of
 * earlier files.
 */
class DropboxToDropboxMoveUploadListener extends com.dropbox.client2.ProgressListener
{
	final DropboxToDropboxMoveTask task;
	
	DropboxToDropboxMoveUploadListener(DropboxToDropboxMoveTask task)
	{
		this.task = task;
	}

	@Override
    public void onProgress(long written, long total)
    {
		if (task.isCancelled())
        {
			// abort is called again on every callback after a cancel, not only the first.
			task.transfer.abort();
	       	// Emptying the list means the final deleteDropboxAll call gets nothing.
	       	task.movedPaths.clear();
        }
		else
		{
	    	// For example, totalBytes 200, uploadedBytes 40 and written 10 give 25, which is added
	    	// to copyPercent for the dialog.
	    	int percentNow = (int)(((double)(task.uploadedBytes + written) / task.totalBytes) * 100);
	    	// The share only rises, so repeated or lower callbacks leave the dialog unchanged.
	    	if (percentNow > task.uploadPercent)
	    	{
	    		task.uploadPercent = percentNow;
	    		task.progressDialog.setProgress(task.copyPercent + task.uploadPercent);
	    	}
		}
    }
}
