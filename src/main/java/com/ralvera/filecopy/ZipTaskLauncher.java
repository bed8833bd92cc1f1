/*
 * Starts one of three background zip tasks for a storage fragment and holds a Wi-Fi lock and a CPU
 * wake lock as package-visible fields. The constructor only creates the locks and does not acquire
 * them. Because they are not reference-counted, one release undoes any number of acquires.
 * startTask picks a task class by type code, keeps it as the current task and runs it on the given
 * selections. showError posts an error title and message to the fragment's handler.
 */
package com.ralvera.filecopy;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;

import com.ralvera.als.helpers.ApiClient;

import java.util.List;

public class ZipTaskLauncher {

   /**
    * *************************************************************************
    * Members
    * *************************************************************************
    */

   Context context;

   // API client
   ApiClient apiClient;

   // Prevent WiFi and CPU from sleeping
   WifiManager.WifiLock wifiLock;
   PowerManager.WakeLock wakeLock;

   /**
    * Holds the last task started; each startTask call replaces it without stopping the previous
    * task.
    */
   private AsyncTask currentTask;

   public ZipTaskLauncher(Context context, ApiClient apiClient) {

      this.context = context;

      this.apiClient = apiClient;

      // lock WiFi adapter
      WifiManager wifiManager = (WifiManager) context
      .getSystemService(Context.WIFI_SERVICE);
      wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
      "Zip-WifiLock");
      wifiLock.setReferenceCounted(false);

      // Prevent CPU from sleeping
      PowerManager powerManager = (PowerManager) context
      .getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zip-WakeLock");
      wakeLock.setReferenceCounted(false);

   }

   protected void startTask(int type, StorageFragment parent, List<Integer> selections) {
      
      // A type outside 0 to 2 starts nothing and leaves currentTask as it was.
      switch (type) {
         case 0:
            currentTask = new LocalZipTask(this, parent);
            ((LocalZipTask) currentTask).execute(selections);
            break;
         case 1:
            currentTask = new NetZipTask(this, parent);
            ((NetZipTask) currentTask).execute(selections);
            break;
         case 2:
            currentTask = new DropboxZipTask(this, parent);
            ((DropboxZipTask) currentTask).execute(selections);
            break;            
      }
   }

   void showError(Context context, StorageFragment browser, String message) {
      // The handler receives what 0 and arg1 9, and the title and text travel in the bundle.
      Message msg = browser.messageHandler.obtainMessage(0,
      9, 0);
      Bundle bundle = new Bundle();
      bundle.putString("title", context.getString(R.string.error_zip));
      bundle.putString("msg", message);
      msg.setData(bundle);
      // The message is delivered two seconds later, not at once.
      browser.messageHandler.sendMessageDelayed(msg, 2000);
   }


}
