/*
 * Extracts a local archive chosen from the browser list and prepares a move of its contents into
 * the browser's current folder. onPreExecute shows a dialog. The background step publishes the
 * archive name, unzips into a fresh external-cache folder and, on success, stages the extracted
 * entries and any name clashes in AppConstants. onPostExecute dismisses the dialog and then either
 * starts the move on the browser or shows the text for the error code.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.util.ArrayList;

/**
 * Unzips the local archive at the given list position into a new cache folder, then stages its
 * top-level entries in AppConstants' static fields.
 */
class LocalUnzipTask extends AsyncTask {

   /**
    * The parent supplies the context and the error dialog, and the browser supplies the list, the
    * current folder and the start of the move.
    */
   final UnzipManager parent;
   private StorageFragment browser;
   private ProgressDialog progressDialog;
   /**
    * Its integer result codes are what errorMessageId turns into messages.
    */
   private MinizipWrapper unzipper = new MinizipWrapper();

   /**
    * This function can be run on a background thread, and uses publishProgress
    * to send messages back to the UI thread.
    */
   @Override
   protected Integer doInBackground(Object... params) {
        // The cast holds only when execute was given an Integer array; element 0 is the index into
        // browser.items.
        return unzipItem((Integer[])params);
   }

   @Override
   protected void onPostExecute(Object result) {
      // The Integer returned by unzipItem arrives here as an Object because the task extends the
      // raw AsyncTask type.
      showResult((Integer)result);
   }

   @Override
   protected void onProgressUpdate(Object... values) {
        // publishProgress is only ever given a String array, which becomes the varargs array
        // itself, so this cast holds.
        updateProgress((String[])values);
   }

   public LocalUnzipTask(UnzipManager parent, StorageFragment browser) {
      this.parent = parent;
      this.browser = browser;
   }

   @Override
   protected void onPreExecute() {
      progressDialog = ProgressDialogs.createProgress(parent.context, parent.context.getString(R.string.unzipping), "");
      progressDialog.show();
      super.onPreExecute();
   }

   protected Integer unzipItem(Integer... positions) {
      // Shows the archive's name as the dialog message before the unzip begins.
      publishProgress(new String[]{browser.items.get(positions[0]).id});
      // unzip to cache directory
      String localPath = browser.items.get(positions[0]).description;
      // The folder is named by the current millisecond, so runs started at different moments never
      // share a directory.
      File root = new File(parent.context.getExternalCacheDir(), String.valueOf(System.currentTimeMillis()));
      FileUtil.makeDir(root);
      // Zero means success; any other value is a code for errorMessageId.
      int result = unzipper.unzipFileTo(localPath, root.getAbsolutePath(), null);
      // Entries are staged only after a clean unzip, still on the background thread.
      if (result == 0) loadEntries(root);
      return result;
   }

   protected void updateProgress(String... progress) {
      progressDialog.setMessage(progress[0]);
      super.onProgressUpdate(progress);
   }


   protected void showResult(Integer result) {

      progressDialog.dismiss();
      // On success the staged move starts, with the browser passed as its own target.
      if (result == 0)
         browser.startMoveTo(browser);
      else {
         // Shows the text for the code, then the raw code, e.g. "... (-3)".
         String msg = parent.context.getString(MinizipWrapper.errorMessageId(result)) + " (" + String.valueOf(result) + ")";
         parent.showError(parent.context, browser, msg);
      }
      super.onPostExecute(result);
   }

   private void loadEntries(File dir) {

      // Get the directory
      File[] files = dir.listFiles();
      // Only direct children are listed; nested folders are not walked.
      ArrayList<StorageClass> items = new ArrayList<StorageClass>();

      // listFiles gives null when dir cannot be read, leaving the list empty.
      if (files != null) {
         for (int i = 0; i < files.length; i++) {
            StorageClass item = new StorageClass();
            File file = files[i];
            if (file.isDirectory() == true) {
               // Type 2 marks a folder and 3 a file; size is set only for files.
               item.type = 2;
               item.icon = parent.context.getResources().getDrawable(R.drawable.ic_launcher_folder);
            }
            else {
               String extension = FileUtil.getExtension(file.getName());
               item.type = 3;
               item.icon = parent.context.getResources().getDrawable(FileIcon.getIcon(extension));
               // displayName is given the file's byte length.
               item.displayName = file.length();
            }
            item.created = file.lastModified();
            item.id = file.getName();
            item.description = file.getPath();
            items.add(item);
         }
      }
      
      // These are static, so any earlier staged operation is overwritten. sourceType 0 and null
      // credentials mark a local source.
      AppConstants.sourceType = 0;
      AppConstants.sourceUid = null;
      AppConstants.sourceIp = null;
      AppConstants.sourceDir = dir.getAbsolutePath();
      AppConstants.sourceItems = items;
      AppConstants.destType = 0;
      AppConstants.destUid = null;           // local files
      AppConstants.destIp = null;
      // Extracted entries are headed for the folder the browser is showing, and the clash list
      // starts empty before the loop fills it.
      AppConstants.destDir = browser.currentPath;
      AppConstants.destItems = new ArrayList<StorageClass>();
      // Gathers browser items whose names clash with an extracted entry; a name found twice in
      // browser.items is added twice.
      for (StorageClass source : items) {
         for (StorageClass dest : browser.items) {
            if (source.id.equals(dest.id)) {
               AppConstants.destItems.add(dest);
            }
         }
      }
   }
}
