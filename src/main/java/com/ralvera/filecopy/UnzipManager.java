/*
 * Starts one of three unzip background tasks for a list position and shares its context, API
 * client and locks with them. The Wi-Fi and partial wake locks are created here but not acquired
 * here. showError asks the fragment's handler to show an error dialog, using the zip error title.
 */
package com.ralvera.filecopy;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;

import com.ralvera.als.helpers.ApiClient;

public class UnzipManager {

   private AsyncTask task;
   Context context;
   ApiClient apiClient;
   PowerManager.WakeLock wakeLock;
   WifiManager.WifiLock wifiLock;

   public UnzipManager(Context context, ApiClient apiClient) {
      this.context = context;
      this.apiClient = apiClient;
      WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
      wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Unzip-WifiLock");
      // With reference counting off, a single release frees the lock no matter how many acquires
      // came before it.
      wifiLock.setReferenceCounted(false);
      PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Unzip-WakeLock");
      wakeLock.setReferenceCounted(false);
   }

   /**
    * Type 1 starts NetUnzipTask, 2 starts DropboxUnzipTask and 0 starts LocalUnzipTask. Any other value
    * starts nothing and leaves task unchanged.
    */
   protected void startTask(int type, StorageFragment fragment, int position) {
      switch (type) {
         case 1:
            task = new NetUnzipTask(this, fragment);
            ((NetUnzipTask)task).execute(new Integer[] { Integer.valueOf(position) });
            break;
         case 2:
            task = new DropboxUnzipTask(this, fragment);
            ((DropboxUnzipTask)task).execute(new Integer[] { Integer.valueOf(position) });
            break;
         case 0:
            task = new LocalUnzipTask(this, fragment);
            ((LocalUnzipTask)task).execute(new Integer[] { Integer.valueOf(position) });
            break;
      }
   }

   void showError(Context context, StorageFragment fragment, String message) {

      // The message carries what 0 and arg1 10, which the fragment's handler dispatches on.
      Message msg = fragment.messageHandler.obtainMessage(0, 10, 0);
      Bundle data = new Bundle();

      data.putString("title", context.getString(R.string.error_zip));
      data.putString("msg", message);
      msg.setData(data);

      // The message is delivered on the handler's thread after a 2000 ms delay.
      fragment.messageHandler.sendMessageDelayed(msg, 2000L);
   }
}
