package com.ralvera.filecopy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.util.List;

import com.ralvera.als.helpers.ApiClient;

public class DeleteWatchDog {
	/**
	 * Being static, this string is one monitor shared by every instance, so all waiters block on
	 * and are woken through the same lock.
	 */
	private static String lockTag = "delete_watch_dog";
	private static int signals;
	private AsyncTask deleteTask;
	ApiClient client;
	
	public DeleteWatchDog(ApiClient client) {
		this.client = client;
	}
	
	/**
	 * Type 0 is local, 1 remote and 2 Dropbox. Any other value starts nothing and leaves
	 * deleteTask unchanged.
	 */
	protected void startDelete(Context context, int type, StorageFragment host, List positions) {
		signals = 0;
		switch (type) {
		 case 2:{
			 deleteTask = new DropboxDeleteTask(this, context, host);
	    	 ((DropboxDeleteTask)deleteTask).execute(positions);
			 break;
		 }
		 case 0:{
			 deleteTask = new LocalDeleteTask(this, context, host);
			 ((LocalDeleteTask)deleteTask).execute(positions);
			 break;
		 }
		 case 1:{
			 deleteTask = new RemoteDeleteTask(this, context, host);
			 ((RemoteDeleteTask)deleteTask).execute(positions);
			 break;
		 }
		}
	}
	
	/**
	 * Asks the user whether to continue after a failed delete and blocks
	 * the calling thread until {@link #resume()} is called.
	 */
	final void reportError (Context context, StorageFragment host) {
		Message msg = host.messageHandler.obtainMessage(0, 4, 0);
 	    Bundle data = new Bundle();
 	    data.putString("title", context.getString(R.string.error_delete));
 	    data.putString("msg", context.getString(R.string.ask_to_continue));
 	    msg.setData(data);
 	    // Call this from a worker thread only, because the thread blocks below while the host's
 	    // handler shows the question after 2 seconds.
 	    host.messageHandler.sendMessageDelayed(msg, 2000);
		await();
	}
	
	private void await() {
		synchronized (lockTag) {
			try {
				// notify wakes a single waiter, or none when the resume came first. An interrupt
				// ends the wait the same way a resume does.
				while (signals == 0)
					lockTag.wait();
				signals--;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void signal() {
		synchronized (lockTag) {
			signals++;
			lockTag.notify();
		}
	}
	
	protected void resume() {
		signal();
	}
	
	protected void cancelTask() {
		// Cancels only the most recently started delete task.
		deleteTask.cancel(true);
	}
}
