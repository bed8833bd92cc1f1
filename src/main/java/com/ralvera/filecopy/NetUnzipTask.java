/*
 * Extracts one remote archive and prepares its contents to be copied into the browser's current
 * folder. onPreExecute shows a cancelable progress dialog and takes the locks. downloadAndUnzip
 * then downloads into the external cache, unzips into a fresh folder and stages the entries in
 * AppConstants. A one-string progress update changes the dialog message, and a two-string update
 * swaps in the unzipping dialog. showResult starts the move when the result is 0, or shows the
 * error for the code.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Downloads the remote archive at the given position into the cache, unzips it into a new folder
 * and stages the entries with the browser's credentials.
 */
class NetUnzipTask extends AsyncTask {
   /**
    * Shares the client, context, locks and showError with this task. The cancel listener reaches
    * its apiClient through this field.
    */
   final UnzipManager parent;
   /**
    * Provides the listing, the passwordKey and displayName credentials, and currentPath, which
    * becomes the copy destination.
    */
   private StorageFragment browser;
   /**
    * Replaced when unzipping starts. The progress handler and onCancelled always use the current
    * instance.
    */
   ProgressDialog progressDialog;
   private MinizipWrapper unzipper = new MinizipWrapper();

   /**
    * Takes progress from the host during the download and passes it to the dialog.
    */
   Handler progressHandler = new NetUnzipProgressHandler(this);

   /**
    * This function can be run on a background thread, and uses publishProgress
    * to send messages back to the UI thread.
    */
   @Override
   protected Integer doInBackground(Object... params) {
      // Only the first position is used, so one archive is handled per run.
      return downloadAndUnzip((Integer[]) params);
   }

   @Override
   protected void onPostExecute(Object result) {
      showResult((Integer) result);
   }

   @Override
   protected void onProgressUpdate(Object... values) {
      updateProgress((String[]) values);
   }

   public NetUnzipTask(UnzipManager parent, StorageFragment browser) {
      this.parent = parent;
      this.browser = browser;
   }

   @Override
   protected void onPreExecute() {
      // Clears any cancel flag left on the host by an earlier run.
      parent.apiClient.setCancelled(false);
      String title = parent.context.getString(R.string.loading);
      progressDialog = ProgressDialogs.createProgress(parent.context, title, "");
      progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
      parent.context.getString(R.string.cancel), new NetUnzipCancelListener(this));
      progressDialog.show();
      progressDialog.setProgress(0);
      // Both locks are released in showResult or onCancelled, whichever ends the task.
      parent.wifiLock.acquire();
      parent.wakeLock.acquire();
      super.onPreExecute();
   }

   protected Integer downloadAndUnzip(Integer... positions) {

      // The one-string update puts the item id into the loading dialog's message.
      publishProgress(new String[]{browser.items.get(positions[0]).id});
      // The cache file is named after the item's name alone.
      File file = new File(parent.context.getExternalCacheDir(),
      browser.items.get(positions[0]).id);
      parent.apiClient.setProgressHandler(progressHandler, browser.items.get(positions[0]).displayName);
      // Stays 0 when a cancel skips unzipping, so a cancelled run returns 0.
      int result = 0;

      // download file
      try {
         FileDownloader downloader = new FileDownloader();
         downloader.downloadFile(parent.apiClient, browser.passwordKey, browser.displayName, browser.items
         .get(positions[0]).path, file);
      }
      catch (IOException e) {
         e.printStackTrace();
         // -1 reaches showResult like an unzip error code.
         return MinizipWrapper.ZIP_ERRNO;
      }
      
      File root = null;
      // cancel(true) may stop the download midway; skip unzipping then.
      if (!isCancelled()) {
         // unzip to cache directory
         publishProgress(new String[]{browser.items.get(positions[0]).id, ""});
         // A new folder named by System.currentTimeMillis() keeps each run's output separate from
         // earlier extractions.
         root = new File(parent.context.getExternalCacheDir(), String.valueOf(System
         .currentTimeMillis()));
         FileUtil.makeDir(root);
         // A null password is passed, so no password is supplied for the archive.
         result = unzipper.unzipFileTo(file.getAbsolutePath(), root.getAbsolutePath(), null);
         // An unzip error returns at once, so no entries are staged.
         if (result != 0) return result;
      }

      // load unzipped items
      if (!isCancelled()) loadEntries(root);

      // A cancelled run also returns 0, but AsyncTask calls onCancelled instead of onPostExecute,
      // so it is never shown as success.
      return result;
   }

   /**
    * Runs on the UI thread. The number of strings, not their content, picks between updating the
    * message and switching dialogs.
    */
   protected void updateProgress(String... progress) {

      if (progress.length == 1) {
         progressDialog.setMessage(progress[0]);
      }
      else {
         // The cancelable download dialog is swapped for a plain one, so unzipping cannot be
         // cancelled from the dialog.
         progressDialog.dismiss();
         String title = parent.context.getString(R.string.unzipping);
         progressDialog = ProgressDialogs.create(parent.context, title, progress[0]);
         progressDialog.show();
      }
      super.onProgressUpdate(progress);
   }

   @Override
   protected void onCancelled() {

      // Mirrors the releases in showResult, which is skipped after cancel.
      parent.wifiLock.release();
      parent.wakeLock.release();
      // Dismisses whichever dialog is current, the download or the unzip dialog.
      progressDialog.dismiss();    
      super.onCancelled();
   }

   /**
    * Runs only when the task was not cancelled. For a code such as -1, the message is the string
    * from errorMessageId followed by " (-1)".
    */
   protected void showResult(Integer result) {

      parent.wifiLock.release();
      parent.wakeLock.release();
      progressDialog.dismiss();
      // On 0, startMoveTo goes ahead with the state loadEntries staged in AppConstants.
      if (result == 0)
         browser.startMoveTo(browser);
      else {
         String msg = parent.context.getString(MinizipWrapper.errorMessageId(result)) + " (" + String.valueOf(result) + ")";
         parent.showError(parent.context, browser, msg);
      }
      super.onPostExecute(result);
   }

   /**
    * Lists only the top level of dir. Folders become type 2 items and files become type 3 items
    * carrying their size.
    */
   private void loadEntries(File dir) {

      // Get the directory
      File[] files = dir.listFiles();
      ArrayList<StorageClass> items = new ArrayList<StorageClass>();

      // listFiles returns null when dir cannot be listed. The source list is then empty, but the
      // staging below still runs.
      if (files != null) {
         for (int i = 0; i < files.length; i++) {
            StorageClass item = new StorageClass();
            File file = files[i];
            if (file.isDirectory() == true) {
               item.type = 2;
               item.icon = parent.context.getResources().getDrawable(R.drawable.ic_launcher_folder);
            }
            else {
               String extension = FileUtil.getExtension(file.getName());
               item.type = 3;
               item.icon = parent.context.getResources().getDrawable(FileIcon.getIcon(extension));
               // displayName holds the file length in bytes here.
               item.displayName = file.length();
            }
            item.created = file.lastModified();
            item.id = file.getName();
            // description holds the full local path of the extracted entry.
            item.description = file.getPath();
            items.add(item);
         }
      }

      // The source is type 0 with no uid or ip: the extraction folder on this device.
      AppConstants.sourceType = 0;
      AppConstants.sourceUid = null;
      AppConstants.sourceIp = null;
      AppConstants.sourceDir = dir.getAbsolutePath();
      AppConstants.sourceItems = items;
      // dest type 1 with the browser's uid and ip marks the destination as the drive.
      AppConstants.destType = 1;
      AppConstants.destUid = browser.passwordKey;
      AppConstants.destIp = browser.displayName;
      AppConstants.destDir = browser.currentPath;
      AppConstants.destItems = new ArrayList<StorageClass>();
      // Every listed item whose id equals an extracted top-level name is recorded in destItems. An
      // id listed twice is added twice.
      for (StorageClass source : AppConstants.sourceItems) {
         for (StorageClass dest : browser.items) {
            if (source.id.equals(dest.id)) {
               AppConstants.destItems.add(dest);
            }
         }
      }
   }
}
