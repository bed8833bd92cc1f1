/*
 * Uploads the staged local items in CopyMachine to a remote account as an AsyncTask. onPreExecute
 * resets the shared overwrite answer and cancel flag, shows a cancellable progress dialog and
 * takes the locks. doInBackground runs copyAll, which sizes the job, checks remote space, settles
 * name clashes and then creates folders or uploads files one entry at a time. onPostExecute or
 * onCancelled gives the locks back, dismisses the dialog and refreshes the completion fragment.
 * Entry names reach the dialog through publishProgress, and byte progress reaches it through the
 * handler given to the session.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Copies every entry of CopyMachine.sourceItems to the remote destination in the background. A
 * progress dialog stays up and the wifi and wake locks stay held for the whole run.
 */
class LocalToNetCopyTask extends AsyncTask<String, String, Void>
{
    /**
     * The session, context, locks, userChoice and the source and destination folders are read from
     * here, while the item lists and remote credentials are static fields on CopyMachine.
     */
    final CopyMachine owner;
    ProgressDialog progressDialog;
    /**
     * Built together with the task, so this Handler binds to the constructing thread's looper; the
     * session only gets it once copyAll hands it over.
     */
    Handler handler = new LocalToNetCopyProgressHandler(this);
    /**
     * The listener fragment is passed to askOverwrite and to the error dialogs, while completion
     * is the fragment refreshed once the run ends.
     */
    private StorageFragment listener;
    private StorageFragment completion;

    public LocalToNetCopyTask(CopyMachine owner, StorageFragment listener, StorageFragment completion)
    {
    	this.owner = owner;
    	this.listener = listener;
    	this.completion = completion;
    }

    @Override
    protected void onPreExecute()
    {
        // Clears the previous run's overwrite answer and cancel flag so they do not carry into
        // this run.
        owner.userChoice = 0;
        owner.session.setCancelled(false);
    	progressDialog = ProgressDialogs.createProgress(
        		owner.context,
        		owner.context.getString(R.string.copying),
        		""
        		);
    	progressDialog.setButton(
    			DialogInterface.BUTTON_NEGATIVE,
    			owner.context.getString(R.string.cancel),
    			new LocalToNetCopyCancelListener(this));
        progressDialog.show();
        progressDialog.setProgress(0);
        // Both locks are released in onCancelled and in onPostExecute; any new exit path must
        // release them too.
        owner.wifiLock.acquire();
        owner.wakeLock.acquire();

    	super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params)
    {
    	// All work and every error are dealt with inside copyAll, so the task yields no result.
    	copyAll();

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
    	// Every publishProgress call sends exactly one value, the id of the item or child being
    	// handled, and it becomes the dialog message.
    	progressDialog.setMessage(values[0]);
    	super.onProgressUpdate(values);
    }

    /**
     * Runs instead of onPostExecute after cancel, so it repeats the lock release, dismissal and
     * refresh.
     */
    @Override
    protected void onCancelled() {
        owner.wifiLock.release();
        owner.wakeLock.release();
    	progressDialog.dismiss();

    	completion.refreshPath();
    	super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result)
    {
        owner.wifiLock.release();
        owner.wakeLock.release();
    	progressDialog.dismiss();
    	completion.refreshPath();
        super.onPostExecute(result);
    }

    private void copyAll() {
    	// First pass flattens each source item into item.items and sums the file sizes, so the
    	// space check and the progress percent both use the total for the whole job.
    	long totalSize = 0;
    	// Sizing runs before any cancel check, so a cancel pressed during this pass only takes
    	// effect at the upload loop.
    	for (StorageClass item : CopyMachine.sourceItems) {
    		item.items = new ArrayList<StorageClass>();
			totalSize += FileUtil.countSize(owner.context, item, item.items);
		}
        Logger.log("CopyMachine", "totalSize: " + String.valueOf(totalSize));
        if (owner.hasEnoughSpace(CopyMachine.destUid, CopyMachine.destIp, totalSize)) {
            // The handler is set once, before any upload, with the total for the whole job rather
            // than per item.
            owner.session.setProgressHandler(handler, totalSize);
            for(StorageClass item : CopyMachine.sourceItems) {
                // Cancel is checked per top-level item and again per child, so a cancel stops at
                // the next entry boundary.
                if (isCancelled())
                    return;
                publishProgress(item.id);
                StorageClass destItem = null;
                // No break, so if ids repeat the last matching destination entry is used.
                for (StorageClass entry : CopyMachine.destItems) {
                	if (entry.id.equals(item.id)) {
                		destItem = entry;
                	}
                }
                if (destItem != null) {
	                // userChoice 2 deletes the existing remote copy without asking and 4 skips
	                // without asking. Otherwise the user is asked, and a resulting 3 or 4 skips
	                // this item.
	                if (owner.userChoice == 2) {
	                	try {
							// A failed delete is only logged, and the upload below still goes
							// ahead onto the existing remote entry.
							new RemoteDeleter().deleteRemote(owner.session, CopyMachine.destUid, CopyMachine.destIp, destItem.description);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (ApiException e) {
							e.printStackTrace();
						}
	                } else {
	                	if (owner.userChoice == 4)
	                		continue;
	                	owner.askOverwrite(listener, item.id);
	                	// Reads the answer right after askOverwrite returns, so the choice
	                	// must be set by then.
	                	if (owner.userChoice == 4 || owner.userChoice == 3)
	                		continue;
	                	try {
							new RemoteDeleter().deleteRemote(owner.session, CopyMachine.destUid, CopyMachine.destIp, destItem.description);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (ApiException e) {
							e.printStackTrace();
						}
	                }
                }
                // countSize put the item itself first in item.items, so the top-level item is also
                // created or uploaded here.
                for(StorageClass child : item.items) {
                    if (isCancelled())
                        return;
                    publishProgress(child.id);
                    // Example: destRoot "/a/", sourceRoot "/s/", child "/s/x/y.txt" gives "/a" +
                    // "/x/y.txt" = "/a/x/y.txt"; without trailing slashes the result is the same.
                    String destPath = owner.destDir.endsWith("/") ? owner.destDir.substring(0, owner.destDir.length() - 1) : owner.destDir;
                    // Cutting at sourceDir's length minus one when it ends in "/" keeps the
                    // leading slash of the relative part.
                    destPath += child.description.substring(owner.sourceDir.endsWith("/") ? owner.sourceDir.length() - 1 : owner.sourceDir.length());
                    Logger.log("destPath", destPath);
                    File localFile = new File(child.description);
                    try {
                    	// Type 2 is a folder. Parents come before their children in item.items, so
                    	// each folder exists before its contents are uploaded.
                    	if (child.type == 2) {
                            new RemoteFolderCreator().createRemoteFolder(owner.session, CopyMachine.destUid, CopyMachine.destIp, destPath);
                    	} else {
                    		// A cancel that lands just before this call skips the upload instead
                    		// of starting it; a false result shows the error dialog, and the loop
                    		// moves on to the next child.
                    		if (!isCancelled() && 
                    				!new FileUploader().uploadFile(owner.session, CopyMachine.destUid, CopyMachine.destIp, localFile, destPath)
                        		) {
                        		owner.showErrorDialog(owner.context, listener);
                    		}
                    	}
                    } catch (XmlPullParserException e) {
                		// Errors do not end the run: the error dialog is shown and the next child
                		// is still tried.
                		owner.showErrorDialog(owner.context, listener);
                        e.printStackTrace();
                    } catch (IOException e) {
                    	// An IOException after cancel is taken as an interrupted upload, so the
                    	// partial remote file is removed instead of showing an error.
                    	if (isCancelled())
                    	{
                    		// Clean up incomplete file
                        	try {
    							// destPath is deleted whether the interrupted child was a folder
    							// or a file.
    							new RemoteDeleter().deleteRemote(owner.session, CopyMachine.destUid, CopyMachine.destIp, destPath);
    						} catch (IOException e1) {
    							e1.printStackTrace();
    						} catch (XmlPullParserException e1) {
    							e1.printStackTrace();
    						} catch (ApiException e1) {
    							e1.printStackTrace();
    						}
                    	}
                    	else
                        	owner.showErrorDialog(owner.context, listener);
                        e.printStackTrace();
                    } catch (ApiException e) {
                		// API errors are handled like parse errors, with a dialog and then the
                		// next child.
                		owner.showErrorDialog(owner.context, listener);
                		e.printStackTrace();
					}
                }
            }
        } else {
        	// Nothing is copied when the space check fails.
        	owner.showInsufficientStorage(listener);
        }
    }

}
