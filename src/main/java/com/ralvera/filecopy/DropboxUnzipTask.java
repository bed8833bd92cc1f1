/*
 * Runs one archive import as an AsyncTask. onPreExecute shows a cancelable progress dialog and
 * takes the owner's wifi and wake locks, doInBackground downloads and extracts, and then
 * finishUnzip or onCancelled gives the locks back and closes the dialog. The worker reaches the UI
 * only through publishProgress: one string updates the message, and two strings switch to the
 * unzipping dialog. The item is read from fragment.items by position, so the listing must stay put
 * while the task runs. On success, the extracted listing and the name clashes are written to
 * AppConstants before finishUnzip starts the move from the fragment.
 */
package com.ralvera.filecopy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams one archive into the cache, extracts it into a fresh folder and hands the entries to
 * AppConstants. A result of 0 is success; -1 is a failed download, and other values are extractor
 * codes.
 */
class DropboxUnzipTask extends AsyncTask<Integer, String, Integer> {

   private StorageFragment fragment;
   private ProgressDialog progressDialog;
   /**
    * Its unzipFileTo returns 0 on success, or a code that MinizipWrapper.errorMessageId maps to a
    * message string.
    */
   private MinizipWrapper unzipper = new MinizipWrapper();
   /**
    * Supplies the context, the wifi and wake locks, and showError.
    */
   final UnzipManager owner;
   /**
    * Size of the archive, taken from the item's displayName. It is the denominator of the download
    * percentage.
    */
   private long totalBytes = 0L;
   /**
    * Running count of downloaded bytes. An AsyncTask instance executes only once, so it never
    * needs resetting.
    */
   private long bytesRead = 0L;
   /**
    * Highest percentage shown so far. The dialog only moves forward and is not touched for every
    * block.
    */
   private int lastPercent = 0;

   @Override
   protected Integer doInBackground(Integer... positions) {
      // Runs on the worker thread. Only positions[0] is used.
      return downloadAndUnzip(positions);
   }

   @Override
   protected void onPostExecute(Integer result) {
      // Runs on the UI thread, only for a run that was not cancelled.
      finishUnzip(result);
   }

   @Override
   protected void onProgressUpdate(String[] values) {
      updateProgress(values);
   }

   public DropboxUnzipTask(UnzipManager manager, StorageFragment fragment) {
      owner = manager;
      this.fragment = fragment;
   }

   @Override
   protected void onPreExecute() {
      // The dialog starts with an empty message, and the first publishProgress call fills in the
      // item id.
      progressDialog = ProgressDialogs.createProgress(owner.context, owner.context.getString(R.string.loading), "");
      progressDialog.setButton(Dialog.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), new DropboxUnzipCancelListener(this));
      progressDialog.show();
      progressDialog.setProgress(0);
      // Each lock is released once, by finishUnzip or by onCancelled, because AsyncTask calls only
      // one of them.
      owner.wifiLock.acquire();
      owner.wakeLock.acquire();
      super.onPreExecute();
   }

   // positions[0] is the item position
   protected Integer downloadAndUnzip(final Integer... positions) {

      // A single-element update only sets the dialog message to the item id.
      publishProgress(new String[] { fragment.items.get(positions[0]).id });

      // The archive is cached under the item's id, so an existing cache file with that name is
      // overwritten.
      File localFile = new File(owner.context.getExternalCacheDir(), fragment.items.get(positions[0]).id);
      // displayName holds the size in bytes here; loadExtractedFiles fills it the same way.
      totalBytes = fragment.items.get(positions[0]).displayName;
      com.dropbox.client2.DropboxAPI.DropboxInputStream archiveInputStream = null;
      FileOutputStream fos = null;
      try
      {
         // The local file is opened before the remote stream, so a bad cache path fails before any
         // remote request.
         fos = new FileOutputStream(localFile);

         // description is used as the remote path of the archive.
         archiveInputStream = DropboxUtil.api.getFileStream(fragment.items.get(positions[0]).description, null);

         byte[] dataBuffer = new byte[FileUtil.getBlockSize()];
         int read;
         // Stops at the end of the stream, or after a cancel, which is checked once per block.
         while (((read = archiveInputStream.read(dataBuffer)) > 0) && (!(isCancelled())))
         {
            fos.write(dataBuffer, 0, read);
            bytesRead += read;
            // 512 of 2048 bytes gives 25. The dialog is updated only when the whole percent rises.
            int percentFinished = (int) (100.0 * ((double) (bytesRead) / totalBytes));
            if (percentFinished > lastPercent) {
               lastPercent = percentFinished;
               progressDialog.setProgress(lastPercent);
            }
         }
      } catch (FileNotFoundException e) {
         // Every failure to open, request or read returns ZIP_ERRNO, which finishUnzip turns into
         // an error message. The partial file stays in the cache.
         e.printStackTrace();
         return Integer.valueOf(MinizipWrapper.ZIP_ERRNO);
      } catch (com.dropbox.client2.exception.DropboxException e) {
         e.printStackTrace();
         return Integer.valueOf(MinizipWrapper.ZIP_ERRNO);
      } catch (IOException e) {
         e.printStackTrace();
         return Integer.valueOf(MinizipWrapper.ZIP_ERRNO);
      } finally {
         // Closes both streams on every exit, including the early returns. A failure to close is
         // only logged.
         try {
            if (archiveInputStream != null) {
               archiveInputStream.close();
            }
            if (fos != null) {
               fos.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      // Stays 0 when cancelled; onCancelled then runs instead of finishUnzip.
      Integer result = Integer.valueOf(0);

      File unzippedDir = null;

      if (!(isCancelled())) {

         // Two values tell updateProgress to replace the cancelable dialog with the unzipping one.
         publishProgress(new String[] { fragment.items.get(positions[0]).id, "" });

         // A timestamp name gives each run its own folder in the cache.
         unzippedDir = new File(owner.context.getExternalCacheDir(), String.valueOf(System.currentTimeMillis()));

         FileUtil.makeDir(unzippedDir);

         // No password is passed for this extraction.
         result = unzipper.unzipFileTo(localFile.getAbsolutePath(), unzippedDir.getAbsolutePath(), null);

         // A failed extraction returns its code before anything is written to AppConstants.
         if (result != 0) {
            return result;
         }

      }

      // unzippedDir is non-null whenever this passes: the same check guarded its creation, and a
      // cancelled task does not become uncancelled.
      if (!(isCancelled()))
         loadExtractedFiles(unzippedDir);

      return result;
   }

   /**
    * One value only changes the message. More values replace the dialog with a non-cancelable
    * unzipping one.
    */
   protected void updateProgress(String... values) {
      if (values.length == 1)
         progressDialog.setMessage(values[0]);
      else {
         // The old dialog, with its cancel button, is dismissed first. progressDialog then refers
         // to the new one, which finishUnzip and onCancelled dismiss.
         progressDialog.dismiss();
         progressDialog = ProgressDialogs.create(owner.context, owner.context.getString(R.string.unzipping), values[0]);
         progressDialog.show();
      }
      super.onProgressUpdate(values);
   }

   @Override
   protected void onCancelled() {
      // AsyncTask calls this in place of finishUnzip once a cancelled run returns, so the locks
      // are given back here in that case.
      owner.wifiLock.release();
      owner.wakeLock.release();
      progressDialog.dismiss();
      super.onCancelled();
   }

   protected void finishUnzip(Integer result) {
      owner.wifiLock.release();
      owner.wakeLock.release();
      progressDialog.dismiss();
      // On 0 the move is started from the fragment. Any other code is shown after its message in
      // parentheses, for example " (-1)".
      if (result.intValue() == 0)
         fragment.startMoveTo(fragment);
      else
         owner.showError(owner.context, fragment, owner.context.getString(MinizipWrapper.errorMessageId(result.intValue())) + " (" + String.valueOf(result) + ")");
      super.onPostExecute(result);
   }

   /**
    * Lists only the top level of the folder. Directories get type 2; files get type 3 with their
    * size in displayName.
    */
   private void loadExtractedFiles(File localDirectory) {
      // listFiles gives null when the folder cannot be listed, which leaves items empty.
      File[] files = localDirectory.listFiles();
      List items = new ArrayList();
      if (files != null) {
         for (int i = 0; i < files.length; i++) {
            StorageClass item = new StorageClass();
            File localFile = files[i];

            if (localFile.isDirectory()) {
               item.type = 2;

               item.icon = this.owner.context.getResources().getDrawable(R.drawable.ic_launcher_folder);
            }else{
               item.type = 3;

               item.icon = this.owner.context.getResources().getDrawable(FileIcon.getIcon(FileUtil.getExtension(localFile.getName())).intValue());

               item.displayName = localFile.length();
            }

            // id is the bare name and description the full local path, the same roles the remote
            // items play in the download above.
            item.created = localFile.lastModified();
            item.id = localFile.getName();
            item.description = localFile.getPath();

            items.add(item);
         }

      }

      // Replaces all shared transfer state; fields this mode does not use are cleared.
      AppConstants.sourceType = 0;
      AppConstants.sourceUid = null;
      AppConstants.sourceIp = null;
      // sourceDir is the extraction folder in the cache. destDir below is the folder the fragment
      // is showing.
      AppConstants.sourceDir = localDirectory.getAbsolutePath();
      AppConstants.sourceItems = items;
      AppConstants.destType = 2;
      AppConstants.destUid = null;
      AppConstants.destIp = null;
      AppConstants.destDir = fragment.currentPath;
      AppConstants.destItems = new ArrayList();

      // destItems collects listed items whose id equals an extracted entry's name, which are name
      // clashes with the current folder.
      for(StorageClass source : AppConstants.sourceItems ){
         for(StorageClass dest : fragment.items){
            // Compares names only, so a file and a folder with the same name also count as a
            // clash.
            if(source.id.equals(dest.id)){
               AppConstants.destItems.add(dest);
            }
         }
      }
   }

}
