/*
 * Runs a move between local, network and Dropbox storage. startMove picks one AsyncTask from the
 * inherited source and destination types and hands it this machine. When a question must be asked,
 * a message is posted to the fragment's handler and the worker thread blocks in waitForUser until
 * a choose method or resume wakes it through a static counter and lock shared by every instance.
 * The delete helpers remove moved entries from the end of a list backwards, and the space checks
 * report whether a transfer fits.
 */
package com.ralvera.filecopy;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.xml.StorageInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MoveMachine extends AppConstants {
	
    /**
     * Context used for system services and string resources.
     */
    Context context;
    /**
     * Session passed to the remote delete and storage-list calls.
     */
    ApiClient session;
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
	
	/**
	 * Both locks are made non-reference-counted, so a single release frees each one however many
	 * times it was acquired.
	 */
	public MoveMachine(Context context, ApiClient session){
		this.context = context;
		this.session = session;
		WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Move-WifiLock");
		this.wifiLock.setReferenceCounted(false);
		PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Move-WakeLock");
		this.wakeLock.setReferenceCounted(false);
	}
	
	
	 private AsyncTask currentTask;
	 protected void startMove(StorageFragment source, StorageFragment dest){
		 // Clears answers left over from an earlier move, so the first waitForUser of this move
		 // really blocks.
		 signals = 0;
		 Logger.log("MoveMachine", "mSourceType: " + String.valueOf(sourceType));
			Logger.log("MoveMachine", "mSourceUID: " + sourceUid);
			Logger.log("MoveMachine", "mSourceIP: " + sourceIp);
			Logger.log("MoveMachine", "mSourceDir: " + sourceDir);
			Logger.log("MoveMachine", "mDestType: " + String.valueOf(destType));
			Logger.log("MoveMachine", "mDestUID: " + destUid);
			Logger.log("MoveMachine", "mDestIP: " + destIp);
			Logger.log("MoveMachine", "mDestDir: " + destDir);
		 // Pick the transfer task for the source / destination storage types
		 switch(sourceType){
		 // sourceType picks the case, destType the branch; a value outside 0 to 2 starts
		 // nothing and leaves currentTask as it was.
		 case 0:
			 if(destType == 0){
				 currentTask = new LocalToLocalMoveTask(this, source);
				 ((LocalToLocalMoveTask) currentTask).execute();
			 }else if(destType == 1){
				 currentTask = new LocalToNetMoveTask(this, source, dest);
				 ((LocalToNetMoveTask) currentTask).execute();
			 }else if(destType == 2){
				 currentTask = new LocalToDropboxMoveTask(this, source, dest);
				 ((LocalToDropboxMoveTask) currentTask).execute();
			 }
			 break;
		 case 1:
			 if(destType == 0){
				 currentTask = new NetToLocalMoveTask(this, source, dest);
				 ((NetToLocalMoveTask) currentTask).execute();
			 }else if(destType == 1){
				 currentTask = new NetToNetMoveTask(this, source);
				 ((NetToNetMoveTask) currentTask).execute();
			 }else if(destType == 2){
				 currentTask = new NetToDropboxMoveTask(this, source, dest);
				 ((NetToDropboxMoveTask) currentTask).execute();
			 }
			 break;
		 case 2:
			 if(destType == 0){
				 currentTask = new DropboxToLocalMoveTask(this, source, dest);
				 ((DropboxToLocalMoveTask) currentTask).execute();
			 }else if(destType == 1){
				 currentTask = new DropboxToNetMoveTask(this, source, dest);
				 ((DropboxToNetMoveTask) currentTask).execute();
			 }else if(destType == 2){
				 currentTask = new DropboxToDropboxMoveTask(this, source);
				 ((DropboxToDropboxMoveTask) currentTask).execute();
			 }
			 break;
		 }
	 }
	 
	 /**
	  * Static, so all MoveMachine instances share this monitor and the counter below.
	  */
	 private static String watchDogLock = "move_watch_dog";
	 /**
	  * Counts wake-ups not yet consumed. wakeWaiter adds one and waitForUser takes one, so an
	  * answer given before the worker starts waiting is kept rather than lost.
	  */
	 private static int signals;
	 // Blocks the calling worker thread until the user answers a dialog, or returns at once when
	 // the answer came first
	 void waitForUser(){
		 synchronized(watchDogLock){
			try{
				// Returns on the first notify; an interrupt (a cancel) also returns, answering
				// skip all so that nothing is replaced.
				while (signals == 0)
					watchDogLock.wait();
				// Consumes exactly one wake-up. Two quick answers let the next two waits return
				// without blocking.
				signals--;
			}catch(InterruptedException e){
				decision = 4;
				e.printStackTrace();
			}
		 }
	 }
	 
	 private void wakeWaiter(){
		 synchronized(watchDogLock){
			 signals++;
			 // notify wakes only a single waiting thread, which is enough for the single running
			 // task.
			 watchDogLock.notify();
		 }
	 }
	 
	 void showFileMoveError(Context context, StorageFragment fragment){
		 // Posts message what 0 with arg1 6 after a 2 second delay, carrying a title and a text,
		 // then blocks this thread until the user answers.
		 Message msg = fragment.messageHandler.obtainMessage(0, 6, 0);
			Bundle data = new Bundle();
			data.putString("title", context.getString(R.string.error_file_move));
			data.putString("msg", context.getString(R.string.ask_to_continue));
			msg.setData(data);
			fragment.messageHandler.sendMessageDelayed(msg, 2000);
			
			waitForUser();
	 }
  	 
	 protected void resume(){
		 wakeWaiter();
	 }
	 
	 protected void cancelTask(){
		 // cancel(true) interrupts the worker, so a pending waitForUser ends through its interrupt
		 // path.
		 currentTask.cancel(true);
	 }
	 
	 void askOverwrite(StorageFragment fragment, String fileName){
		 	// Same pattern as showFileMoveError, with arg1 7 and the conflicting file name. The
		 	// answer arrives in decision.
		 	Message msg = fragment.messageHandler.obtainMessage(0, 7, 0);
			Bundle data = new Bundle();
			data.putString("fileName", fileName);
			msg.setData(data);
			fragment.messageHandler.sendMessageDelayed(msg, 2000);
			waitForUser();
	 }
	 
	 /**
	  * 1 overwrite, 2 overwrite all, 3 skip, 4 skip all; each is set before wakeWaiter wakes the worker.
	  */
	 int decision;
	 /**
	  * decision is written before wakeWaiter, so the worker reads the new value once it leaves
	  * wait under the same lock.
	  */
	 protected void chooseOverwrite(){
		 decision = 1;
		 wakeWaiter();
	 }
  	 
	 protected void chooseOverwriteAll(){
		 decision = 2;
		 wakeWaiter();
	 }
  	 
	 protected void chooseSkip(){
		 decision = 3;
		 wakeWaiter();
	 }
  	 
	 protected void chooseSkipAll(){
		 decision = 4;
		 wakeWaiter();
	 }
	 
	 
	 void deleteLocalFrom(Context context, List fileList, String dir){
			// Entries after dir are deleted from the end of the list backwards, so removing an
			// entry never shifts indexes still to be visited. For example, with [a, a/b, a/b/c]
			// and dir a, index 2 and then index 1 are deleted, leaving [a].
			int startPoint = fileList.indexOf(dir);
			if(startPoint != -1 && startPoint != fileList.size()-1){
				for(int i=fileList.size()-1; i>startPoint; i--){
					Logger.log("Deleting...", (String) fileList.get(i));
					FileUtil.deleteRecursive(new File((String) fileList.get(i)));
					// Scanning the deleted path lets the media index drop it.
					FileUtil.scanFile(context, new File((String) fileList.get(i)));
					fileList.remove(i);
				}
			}else if(dir.equals(sourceDir)){
				for(int i=fileList.size()-1; i>-1; i--){
					Logger.log("Deleting...", (String) fileList.get(i));
					FileUtil.deleteRecursive(new File((String) fileList.get(i)));
					FileUtil.scanFile(context, new File((String) fileList.get(i)));
					fileList.remove(i);
				}
			}
	 }
	 
	 void deleteLocalAll(Context context, List fileList){
			// Walks backwards so each remove leaves the remaining lower indexes unchanged.
			for(int i=fileList.size()-1; i>-1; i--){
				Logger.log("Deleting...", (String) fileList.get(i));
				FileUtil.deleteRecursive(new File((String) fileList.get(i)));
				FileUtil.scanFile(context, new File((String) fileList.get(i)));
				fileList.remove(i);
			}
	 }
	 
	 void deleteRemoteFrom(List fileList, String dir){
			int startPoint = fileList.indexOf(dir);
			if(startPoint != -1 && startPoint != fileList.size()-1){
				for(int i=fileList.size()-1; i>startPoint; i--){
					Logger.log("Deleting...", (String) fileList.get(i));
					try{
						// An entry is removed from the list only when deleteRemote returns true.
						// Failed or throwing deletes keep their entry and the loop goes on.
						if(new RemoteDeleter().deleteRemote(session, sourceUid, sourceIp, (String) fileList.get(i)))
							fileList.remove(i);						
					}catch(IOException e){
						e.printStackTrace();
					}catch(XmlPullParserException e){
						e.printStackTrace();
					}catch(ApiException e){
						e.printStackTrace();
					}
				}
			}else if(dir.equals(sourceDir)){
				for(int i=fileList.size()-1; i>-1; i--){
					Logger.log("Deleting...", (String) fileList.get(i));
					try{
						if(new RemoteDeleter().deleteRemote(session, sourceUid, sourceIp, (String) fileList.get(i)))
							fileList.remove(i);						
					}catch(IOException e){
						e.printStackTrace();
					}catch(XmlPullParserException e){
						e.printStackTrace();
					}catch(ApiException e){
						e.printStackTrace();
					}
				}
			}
	 }
	 
	 void deleteRemoteAll(List fileList){
			for(int i=fileList.size()-1; i>-1; i--){
				Logger.log("Deleting...", (String) fileList.get(i));
				try{
					// Same rule as deleteRemoteFrom: a failed delete keeps its entry in the list.
					if(new RemoteDeleter().deleteRemote(session, sourceUid, sourceIp, (String) fileList.get(i)))
						fileList.remove(i);						
				}catch(IOException e){
					e.printStackTrace();
				}catch(XmlPullParserException e){
					e.printStackTrace();
				}catch(ApiException e){
					e.printStackTrace();
				}
			}
	 }
	 
	 final void deleteDropboxFrom(List fileList, String dir){
			int startPoint = fileList.indexOf(dir);
			if(startPoint != -1 && startPoint != fileList.size()-1){
				for(int i=fileList.size()-1; i>startPoint; i--){
					Logger.log("Deleting...", (String) fileList.get(i));
					try{
						// remove runs only when delete did not throw, so entries that failed stay
						// in the list.
						DropboxUtil.api.delete((String) fileList.get(i));
						fileList.remove(i);
					}catch(DropboxException e){
						e.printStackTrace();
					}
				}
			}else if(dir.equals(sourceDir)){
				for(int i=fileList.size()-1; i>-1; i--){
					Logger.log("Deleting...", (String) fileList.get(i));
					try{
						DropboxUtil.api.delete((String) fileList.get(i));
						fileList.remove(i);
					}catch(DropboxException e){
						e.printStackTrace();
					}
				}
			}
	 }
	 
	 final void deleteDropboxAll(List fileList){
			for(int i=fileList.size()-1; i>-1; i--){
				Logger.log("Deleting...", (String) fileList.get(i));
				try{
					DropboxUtil.api.delete((String) fileList.get(i));
					fileList.remove(i);						
				}catch(DropboxException e){
					e.printStackTrace();
				}
			}
	 }
	 
	 boolean hasSpaceRemote(String uid, String ip, long size){
			try {
				// Only the first storage entry is checked, and its freeSpace string is parsed as
				// bytes.
				List fsList = new NextDriveApi().getStorageList(session, uid, ip);
				Logger.log("MoveMachine", "free: " + ((StorageInfo) fsList.get(0)).freeSpace);
				// keeps a 100 MB margin free on the drive
				if(size > (Long.parseLong(((StorageInfo) fsList.get(0)).freeSpace) - 104857600L))
					return false;
			}catch(IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch(ApiException e) {
				e.printStackTrace();
			}
			
			// Reached when space is sufficient and also after any caught error, so a failed query
			// does not block the move.
			return true;
	}
	 
	 /**
	  * Free space is quota minus quotaNormal minus quotaShared; on an error it answers true.
	  */
	 boolean hasSpaceDropbox(long size){
		 	try {
		 		DropboxAPI.Account info = DropboxUtil.api.accountInfo();
		 		// For example, a quota of 2000 with 1500 normal and 200 shared leaves 300, so a
		 		// size of 301 answers false.
		 		long freeSpace = info.quota-info.quotaNormal-info.quotaShared;
		 		Logger.log("MoveMachine", "free: " + String.valueOf(freeSpace));
				if(size > freeSpace)
					return false;
		 	} catch (DropboxException e) {
				e.printStackTrace();
			}
			
			return true;
	}
	 
	void showLowStorageWarning(StorageFragment fragment){
		// Sent at once with arg1 15. Unlike the question messages, it does not wait for an answer.
		Message msg = fragment.messageHandler.obtainMessage(0, 15, 0);
		Bundle data = new Bundle();
		data.putString("title", context.getString(R.string.warning));
		data.putString("msg", context.getString(R.string.insufficient_storage));
		msg.setData(data);
		fragment.messageHandler.sendMessage(msg);
 }
}
