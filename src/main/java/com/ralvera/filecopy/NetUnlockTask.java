/*
 * Unlocks selected archives on remote storage one item at a time, using a worker thread and the UI
 * thread in turn. onPreExecute resets controller.status and takes the locks. unzipItems then
 * downloads each item, extracts it with the password, settles a name clash through
 * controller.status, and either opens the result or uploads it and deletes the source. Each stage
 * sends a progress update whose string count makes updateProgress, on the UI thread, swap in the
 * matching dialog. The two-string update also completes the awaitResponse/signalResponse
 * handshake. The run ends in finishTask or onCancelled, and each of them releases the locks and
 * refreshes the listing.
 */
package com.ralvera.filecopy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * For each selected item: downloads it to the external cache, extracts it with the password in
 * args[1], then either hands the result to the controller or uploads it next to the original and
 * deletes the source. args[0] holds item positions, args[2] a Boolean.
 */
class NetUnlockTask extends AsyncTask<Object, String, Void> {

   /**
    * Supplies the listing (items), currentPath and the passwordKey and displayName credentials
    * passed to every remote call.
    */
   private StorageFragment fragment;
   /**
    * Holds the dialog of the current phase. updateProgress replaces it on each phase, and
    * NetUnlockProgressHandler writes progress to whichever instance this field holds when a
    * message arrives.
    */
   ProgressDialog progressDialog;
   /**
    * Shares the client, locks, context, status and response handshake with this task. It is
    * package-visible so the cancel listeners can reach its apiClient.
    */
   final UnlockController controller;
   /**
    * Given to the client before each download and each upload, so one handler serves both phases.
    */
   Handler progressHandler = new NetUnlockProgressHandler(this);
   private MinizipWrapper unzipper = new MinizipWrapper();

   @Override
   protected Void doInBackground(Object... params) {
      return unzipItems(params);
   }

   @Override
   protected void onPostExecute(Void result) {
      finishTask(result);
   }

   @Override
   protected void onProgressUpdate(String[] values) {
      updateProgress(values);
   }

   public NetUnlockTask(UnlockController unlockController, StorageFragment fragment) {
      this.controller = unlockController;
      this.fragment = fragment;
   }

   @Override
   protected void onPreExecute() {
      // status is reset only here, so a value set while handling one item (such as 4) still
      // applies to every later item of the same run.
      controller.status = 0;
      // Both locks stay held across all items and are released in finishTask or onCancelled,
      // whichever ends the run.
      controller.wifiLock.acquire();
      controller.wakeLock.acquire();
      super.onPreExecute();
   }

   /**
    * Runs on the worker thread and always returns null. A failure in one item is reported through
    * showUnlockError, and the loop then moves on to the next item instead of stopping.
    */
   protected Void unzipItems(Object... args) {
      List<StorageClass> selectedItems = new ArrayList<StorageClass>();
      Iterator<Integer> iterator;
      // All positions are resolved to items before any work starts, so the work list stays fixed
      // even if fragment.items changes later.
      for (iterator = ((List<Integer>)args[0]).iterator(); iterator.hasNext(); selectedItems.add(fragment.items.get(iterator.next()))) {
      }
      Iterator<StorageClass> itemIterator = selectedItems.iterator();
      // The loop ends only when the items run out or a cancel is seen. Cancellation is checked
      // before each item and again after the download, after the clash check and during upload.
      do {
         StorageClass item;
         String itemPath;
         if (!itemIterator.hasNext())
            break;
         item = itemIterator.next();

         if (isCancelled())
            break;

         // The number of strings selects the dialog in updateProgress: one for download, two for
         // unlocking, three for moving.
         publishProgress(new String[] { item.id });
         // Target path is the current folder plus the item id without its extension; "/docs" and
         // "a.zip" give "/docs/a", and "/docs/" does not get a second slash.
         itemPath = new StringBuilder(String.valueOf(fragment.currentPath.endsWith("/") ? fragment.currentPath : new StringBuilder(String.valueOf(fragment.currentPath)).append(File.separator).toString())).append(FileUtil.stripExtension(item.id)).toString();
         Logger.log("unlockFilePath", itemPath);
         String unlockName = FileUtil.getFileName(itemPath);
         // The download lands in the external cache under item.id, for example "a.zip", and is
         // deleted only after a successful upload.
         File localFile = new File(controller.context.getExternalCacheDir(), item.id);

         // The download is measured against item.displayName, and progress messages go to
         // progressHandler.
         controller.apiClient.setProgressHandler(progressHandler, item.displayName);

         try {
            // Only IOException can leave the download. It is caught below, and cancelling through
            // the dialog also makes the client stop the transfer.
            new FileDownloader().downloadFile(controller.apiClient, fragment.passwordKey, fragment.displayName, item.path, localFile);
         } catch (IOException e) {
            e.printStackTrace();
            controller.showUnlockError(controller.context, fragment);
            // A failed download reports the error and goes on to the next item.
            continue;
         }
         if (isCancelled())
            break;

         publishProgress(new String[] { item.id, "" });

         // Blocks until the two-element progress update has shown the unlocking dialog and called
         // signalResponse.
         controller.awaitResponse();

         // unlockName is the last part of itemPath, so "a.zip" gives "a", and the extracted entry
         // is expected at cache root/"a".
         File outFile = new File(controller.context.getExternalCacheDir(), unlockName);

         // Extracts into the cache root, where outFile expects an entry named like the target; a
         // nonzero code skips the item.
         if (unzipper.unzipFileTo(localFile.getAbsolutePath(), controller.context.getExternalCacheDir().getAbsolutePath(), (String)args[1]) != 0) {
            controller.showUnlockError(controller.context, fragment);
            continue;
         }
         // The same path is already listed. Status 2 replaces it without asking; otherwise the
         // user is asked, and 3 or 4 skips the item. Delete failures are only logged. Opening
         // leaves the folder alone, so it never clashes.
         if(!((Boolean)args[2]).booleanValue() && this.containsItemPath(itemPath)){
            if (controller.status == 2) {
               try {
                  new RemoteDeleter().deleteRemote(controller.apiClient, fragment.passwordKey, fragment.displayName, itemPath);
               } catch (IOException e) {
                  e.printStackTrace();
               } catch (XmlPullParserException e) {
                  e.printStackTrace();
               } catch (ApiException e) {
                  e.printStackTrace();
               }
            }else {
               if(controller.status == 4)
                  continue;
               //파일이름이 같은 컨텐츠가 있다는 메시지
               controller.showFileNameMessage(fragment, unlockName);
               // Status is read again after the message, since the user's answer may have changed
               // it.
               if (controller.status == 4 || controller.status == 3)
                  continue;
               //덮어쓰기 이면 기존의 컨텐츠를 삭제 한다.
               try {
                  new RemoteDeleter().deleteRemote(controller.apiClient, fragment.passwordKey, fragment.displayName, itemPath);
               } catch (IOException e) {
                  e.printStackTrace();
               } catch (XmlPullParserException e) {
                  e.printStackTrace();
               } catch (ApiException e) {
                  e.printStackTrace();
               }
            }
         }


         if (isCancelled())
            break;

         // When args[2] is true the extracted file goes to unlockFile, and nothing is uploaded or
         // deleted.
         if (((Boolean)args[2]).booleanValue()) {
            controller.unlockFile(controller.context, fragment, outFile);
            continue;
         }

         // The three-string update shows the cancelable moving dialog, with the extracted name as
         // its message.
         publishProgress(new String[] { unlockName, "", "" });

         try {
            // Upload progress is measured against the extracted file's size.
            controller.apiClient.setProgressHandler(progressHandler, outFile.length());
            // The local copies and the remote source (item.description) are removed only after a
            // successful upload.
            if (new FileUploader().uploadFile(controller.apiClient, fragment.passwordKey, fragment.displayName, outFile, itemPath)) {
               // Local copies are removed before the remote source. If the remote delete of
               // item.description throws, the handlers below catch it and report it through
               // showUnlockError.
               FileUtil.deleteRecursive(outFile);
               FileUtil.deleteRecursive(localFile);
               // Delete the source file
               new RemoteDeleter().deleteRemote(controller.apiClient, fragment.passwordKey, fragment.displayName, item.description);
            } else
               controller.showUnlockError(controller.context, fragment);
         } catch (IOException e) {
            // An upload interrupted by cancelling leaves a partial file at itemPath, so it is
            // removed.
            if (isCancelled()) {
               try {
                  new RemoteDeleter().deleteRemote(controller.apiClient, fragment.passwordKey, fragment.displayName, itemPath);
               } catch (IOException e2) {
                  e2.printStackTrace();
               } catch (XmlPullParserException e2) {
                  e2.printStackTrace();
               } catch (ApiException e2) {
                  e2.printStackTrace();
               }
            } else
               controller.showUnlockError(controller.context, fragment);
            e.printStackTrace();
         } catch (XmlPullParserException e) {
            // Parse and API failures from the upload or the remote source delete are reported
            // here, and the loop goes on to the next item.
            e.printStackTrace();
            controller.showUnlockError(controller.context, fragment);
         } catch (ApiException e) {
            e.printStackTrace();
            controller.showUnlockError(controller.context, fragment);
         }
      } while (true);

      return null;
   }

   /**
    * Each phase replaces the previous dialog. Cancel flags are cleared when a cancelable phase
    * starts, so an earlier cancel does not stop the new transfer.
    */
   protected void updateProgress(String... progress) {
      // Every phase dismisses the earlier dialog first, so only one dialog is on screen at a time.
      if (progressDialog != null)
         progressDialog.dismiss();
      // One string starts the download phase: a progress bar with a cancel button, and item.id as
      // the message.
      if (progress.length == 1) {
         controller.apiClient.setCancelled(false);
         progressDialog = ProgressDialogs.createProgress(controller.context, controller.context.getString(R.string.loading), progress[0]);
         progressDialog.setButton(Dialog.BUTTON_NEGATIVE, controller.context.getString(R.string.cancel), new NetUnlockDownloadCancelListener(this));
         progressDialog.show();
         // The bar is set to 0 after show, so a new item does not start from the last item's
         // value.
         progressDialog.setProgress(0);
      } else if (progress.length == 2) {
         // Two strings start the unlocking phase. This dialog has no cancel button and no progress
         // updates.
         progressDialog = ProgressDialogs.create(controller.context, controller.context.getString(R.string.unlocking), progress[0]);
         progressDialog.show();
         // Releases the worker waiting in awaitResponse.
         controller.signalResponse();
      } else if (progress.length == 3) {
         // Three strings start the moving phase. The flag is cleared again, since a download
         // cancel may have left it set.
         controller.apiClient.setCancelled(false);
         progressDialog = ProgressDialogs.createProgress(controller.context, controller.context.getString(R.string.moving), progress[0]);
         progressDialog.setButton(Dialog.BUTTON_NEGATIVE, controller.context.getString(R.string.cancel), new NetUnlockUploadCancelListener(this));
         progressDialog.show();
         progressDialog.setProgress(0);
      }
      super.onProgressUpdate(progress);
   }

   /**
    * Runs instead of finishTask when the task is cancelled; both release the locks and refresh the
    * listing.
    */
   @Override
   protected void onCancelled() {
      // Only one of onCancelled and finishTask runs for an execution, so each lock is released
      // exactly once per acquire.
      controller.wifiLock.release();
      controller.wakeLock.release();
      progressDialog.dismiss();
      fragment.refreshPath();
      super.onCancelled();
   }

   /**
    * Called from onPostExecute after a run that was not cancelled. The refresh shows uploads and
    * deletions done on the remote side.
    */
   protected void finishTask(Void result) {
      controller.wifiLock.release();
      controller.wakeLock.release();
      progressDialog.dismiss();
      fragment.refreshPath();
      super.onPostExecute(result);
   }

   /**
    * Returns whether a listed item has the given path.
    */
   private boolean containsItemPath(String path){
      // Matches on description, which holds each item's full path.
      for(StorageClass item: fragment.items){
         // The strings must match exactly, so "/docs/a" does not match "/docs/a/".
         if(item.description.equals(path)){
            return true;
         }
      }
      return false;
   }
}
