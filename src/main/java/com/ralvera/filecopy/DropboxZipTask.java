/*
 * Builds a zip of the selected remote items as an AsyncTask. onPreExecute shows a cancelable
 * dialog and takes the owner's wifi and wake locks, runInBackground runs copySelectedToCache,
 * zipToArchive and stageFile in that order, and showResult or onCancelled releases the locks. The
 * order matters because each step leaves state for the next: the cacheDir filled by the copy is
 * zipped, and the zipFile built by the zip step is staged. Progress reaches the UI through
 * publishProgress, where one string is a file name and two strings switch from the copying dialog
 * to the zipping one. Any non-zero code stops the chain and becomes the task result.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

  /**
   * Downloads the selected remote items into a fresh cache folder, packs that folder into a zip in
   * the external cache, then hands the zip over through AppConstants. The result is 0 on success
   * or an error code that showResult turns into a message.
   */
  class DropboxZipTask extends AsyncTask {

     /**
      * Starts as the cancelable loading dialog. updateProgress replaces it with the zipping
      * dialog, and showResult dismisses whichever one is current at the end.
      */
     private ProgressDialog progressDialog;
     /**
      * Supplies the selected items by position, the current path used for cache and archive names,
      * and the listing checked for name clashes.
      */
     private StorageFragment browser;
     /**
      * A single instance per task, on which createZip, addFileToZip and closeZipFile are called in
      * that order for one archive.
      */
     private MinizipWrapper zipper;
     /**
      * cacheDir is set by copySelectedToCache and read by zipToArchive. zipFile is set by
      * zipToArchive and passed to stageFile, so both depend on the step order in runInBackground.
      */
     private File cacheDir, zipFile;
     /**
      * totalSize covers every selected item and bytesCopied grows across all files, so the copy
      * percentage spans the whole selection instead of restarting per file.
      */
     private long totalSize, bytesCopied;
     /**
      * Highest percentage shown so far. The dialog only moves forward and is not updated for every
      * block.
      */
     private int lastPercent;
     /**
      * Provides the context, the wifi and wake locks, and showError.
      */
     final ZipTaskLauncher owner;
     
     public DropboxZipTask(ZipTaskLauncher owner, StorageFragment browser) {
        zipper = new MinizipWrapper();
        totalSize = 0L;
        bytesCopied = 0L;
        lastPercent = 0;
        this.owner = owner;
        this.browser = browser;
     }

     @Override
     protected Object doInBackground( Object ... params)
     {
        // The class extends a raw AsyncTask, so values are Objects. params[0] must be the List of
        // Integer positions into browser.items.
        return runInBackground(params);
     }

     @Override
     protected void onPostExecute( Object result)
     {
        // runInBackground always returns an Integer, so this cast holds.
        showResult((Integer)result);
     }

     @Override
     protected void onProgressUpdate( Object ... values )
     {
        // Every publishProgress call passes a String[], which arrives here as that same array, so
        // the cast holds.
        updateProgress((String[])values);
     }

     @Override
     protected void onPreExecute()
     {
        // The dialog starts with an empty message, and single-element updates fill in each file
        // name.
        progressDialog = ProgressDialogs.createProgress(this.owner.context, this.owner.context.getString(R.string.loading), "");
       
       // Pressing the negative button cancels the task through DropboxZipCancelListener.
       progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel), new DropboxZipCancelListener(this));
       progressDialog.show();
       progressDialog.setProgress(0);
       // Both locks are held for the whole run. They are released in onCancelled or in showResult,
       // and AsyncTask calls only one of those, so each lock is released once.
       this.owner.wifiLock.acquire();
       this.owner.wakeLock.acquire();
       super.onPreExecute();
     }

     protected Integer runInBackground( Object ... params)
     {

        Integer result;
        // A non-zero code from copying skips zipping and staging and becomes the task result.
        result = copySelectedToCache((List)params[0]);
        if (result != 0)
            return result;
        
        if (!isCancelled())
        {
           // A two-element update signals that copying is done, and updateProgress swaps the
           // loading dialog for the zipping dialog. Single-element updates only carry a file name.
           publishProgress(new String[]
                 { "", "" });
           result = zipToArchive();
           if (result != 0)
              return result;
        }
        
        // Nothing is staged after a cancel; the archive closed so far stays in the cache.
        if (!isCancelled())
        {
           // zipFile is always set when this runs: zipToArchive ran because the earlier check
           // passed, and it assigns zipFile before it can return 0.
           stageFile(zipFile);
        }

        // result is 0 on every path that reaches this line.
        return result;
     }

     protected void updateProgress( String ... values )
     {
        // The array length tells the phases apart: one value is the current file name, and
        // anything else marks the switch from copying to zipping.
        if (values.length == 1)
        {
           progressDialog.setMessage(values[0]);
        }
        else
        {
           // The replacement dialog gets no cancel button here, so the button only exists during
           // the copy phase.
           progressDialog.dismiss();
           progressDialog = ProgressDialogs.create(this.owner.context,
                 this.owner.context.getString(R.string.zipping), "");
           progressDialog.show();
        }
        super.onProgressUpdate(values);
     }

     
     @Override
     protected void onCancelled()
     {
        // AsyncTask calls this instead of showResult once a cancelled run returns, so this is
        // where the locks are given back in that case.
        owner.wifiLock.release();
        owner.wakeLock.release();
        super.onCancelled();
     }

     protected void showResult( Integer result )
     {
        owner.wifiLock.release();
        owner.wakeLock.release();
        progressDialog.dismiss();
        // 0 means success. Any other code is shown after its text in parentheses, for example "
        // (-1)".
        if (result == 0)
        {
           // success
           browser.startMoveTo(browser);
        }
        else
        {
           // error
           String errorMessage =  owner.context.getString(MinizipWrapper
                 .errorMessageId(result)) + " (" + String.valueOf(result) + ")";
           owner.showError(owner.context,browser,errorMessage);
        }
        super.onPostExecute(result);
     }

     
     /**
      * Compares against description, the full path, so a name counts as taken only when an item in
      * the current listing has exactly this path.
      */
     private boolean hasEntryNamed( String path )
     {
        Iterator<StorageClass> itemIterator = this.browser.items.iterator();
        // Returns at the first match. An empty listing gives false, so the default archive name is
        // kept.
        while (true)
        
        {
            if (!itemIterator.hasNext())
                return false;
           
            if (itemIterator.next().description.equals(path))
                return true;
            
        }
     }

     
     /**
      * Works in two passes. First, every selected item is measured, which fills its items list and
      * adds to totalSize. Then each collected child is streamed from Dropbox into cacheDir at the
      * same relative path. Returns 0 on completion or after a cancel, and ZIP_ERRNO at the first
      * failure.
      */
     private int copySelectedToCache( List<Integer> selected )
     {
           // Each run gets its own folder, named by the current time in milliseconds, so files
           // from an earlier run do not mix in.
           cacheDir = new File(owner.context.getExternalCacheDir(), String.valueOf(System.currentTimeMillis()));
           FileUtil.makeDir(this.cacheDir);
           List selectedItems = new ArrayList<StorageClass>();
           Iterator positionIterator = selected.iterator();
           
           // selected holds indexes into browser.items, so the listing must not change while the
           // task runs.
           while(true)
           {
               if (positionIterator.hasNext())
                  selectedItems.add(this.browser.items.get(  (  (Integer)  positionIterator.next())));
               else
                  break;
           }
           
           Iterator selectedIterator = selectedItems.iterator();
           
           StorageClass item;
           while(true)
           {
               if (selectedIterator.hasNext()) {
             item =  (StorageClass) selectedIterator.next();
             // The list is replaced, not appended to, because the item object belongs to
             // browser.items and may still hold children from an earlier run.
             item.items = new ArrayList<StorageClass>();
          
             try
             {
                 // The copy loop below walks item.items, which starts empty here, so it relies on
                 // this call to fill it as well as to return the byte count. A remote error aborts
                 // the whole task with -1 before anything is copied.
                 this.totalSize += DropboxUtil.totalSize(this.owner.context, item, item.items);
               
             }
             catch (com.dropbox.client2.exception.DropboxException dbException) 
             {
                 dbException.printStackTrace();
                 return MinizipWrapper.ZIP_ERRNO;
             }
               }
               else
                  break;
           }
           Logger.log("ZipMachine", "totalSize: " + String.valueOf(this.totalSize));
           
           for(Iterator itemIterator = selectedItems.iterator(); itemIterator.hasNext();) 
           {
               StorageClass entry = (StorageClass) itemIterator.next();
               // A cancel ends both loops and still returns 0; runInBackground checks isCancelled
               // itself.
               if (isCancelled())
                   break;
               for(Iterator childIterator = entry.items.iterator(); childIterator.hasNext();) 
               {
                 if (isCancelled())
                   break;
                 
                 StorageClass element = (StorageClass) childIterator.next();
                 publishProgress(new String[]
                       { element.id });
                 // Keeps the separator after the current folder. With currentPath "/Photos/" or
                 // "/Photos" and description "/Photos/a/b.jpg", both cut at 7 and give cacheDir +
                 // "/a/b.jpg".
                 String destPath = this.cacheDir.getAbsolutePath() + element.description.substring(this.browser.currentPath
                           .endsWith("/") ? this.browser.currentPath.length() - 1 : this.browser.currentPath.length());
                  
                  Logger.log("destPath", destPath);
                     
                 File destFile = new File(destPath);
                 FileOutputStream fos = null;
                 com.dropbox.client2.DropboxAPI.DropboxInputStream fis = null;

                 try
                 {
                       // Type 2 is a folder. A file's folder must already exist from an earlier
                       // type 2 entry; otherwise FileOutputStream throws FileNotFoundException and
                       // the whole copy returns -1.
                       if (element.type == 2) {
                    	   new RemoteFolderCreator().ensureDirectory(destFile);
                    }
                    else
                    {
                          fos = new FileOutputStream(destFile);
                          // The local file is opened before the remote stream, so a missing local
                          // folder fails before any remote request is made.
                          fis = DropboxUtil.api.getFileStream(element.description, null);
                          // A new buffer for each file, sized by FileUtil.getBlockSize, the same
                          // block size the unzip download loop uses.
                          byte[] buffer = new byte[FileUtil.getBlockSize()];
                          while (true)
                          {
                             // read gives -1 at the end of the stream. A zero-length read also
                             // ends the loop, because the test is length > 0.
                             int length = fis.read(buffer);
                             // A cancel stops in the middle of a file and leaves the partial file
                             // in the cache folder.
                             if (length > 0 && !isCancelled())
                             {
                                fos.write(buffer, 0, length);
                                this.bytesCopied += length;
                                // The percentage covers all selected bytes, not just this file:
                                // 500,000 of 2,000,000 copied gives 25. The dialog is only updated
                                // when the value rises.
                                int percent = (int) (100.0D * ((double) this.bytesCopied
                                          / this.totalSize));
                                if (percent <= this.lastPercent)
                                   continue;
                                this.lastPercent = percent;
                                progressDialog.setProgress(this.lastPercent);
                                continue;
                             }
                             else
                                break;
                          }
                       }
                 }
                 catch (FileNotFoundException fileNotFoundException)
                 {
                    fileNotFoundException.printStackTrace();
                    // A failure on any one file ends the whole copy with -1. Files already copied
                    // stay in the cache folder.
                    return MinizipWrapper.ZIP_ERRNO;
                 }
                 catch (com.dropbox.client2.exception.DropboxException dbException)
                 {
                     dbException.printStackTrace();
                     return MinizipWrapper.ZIP_ERRNO;
                 }
                 catch (IOException ioException)
                 {
                    ioException.printStackTrace();
                    return MinizipWrapper.ZIP_ERRNO;
                 }
                 finally
                 {
                    
                    // Runs on every exit, including the early returns above. A failure to close is
                    // only logged.
                    try
                    {
                       if (fis != null)
                          fis.close();
                       if (fos != null)
                          fos.close();
                    }
                    catch (IOException closeException)
                    {
                       closeException.printStackTrace();
                    }
                 }
              }
           }
           // Reached after both loops finish or after a cancel breaks out of them.
           return 0;
     }

     
     /**
      * Chooses an archive name not used in the current listing and creates the zip in the external
      * cache. It then lists cacheDir, measures each entry to fill its items list, adds each file
      * under the archive folder and deletes the cached copy. Returns createZip's code if that
      * fails, the first failing addFileToZip code, or otherwise closeZipFile's code.
      */
     private int zipToArchive()
     {
        String zipFilePath;
        
        File cacheFile;
        int result = 0;
        String zipFileName;
        // The lazy first group leaves any trailing number to group 2 and the dot suffix to group
        // 3. So "/Photos/Archive.zip" becomes "/Photos/Archive1.zip", then "/Photos/Archive2.zip".
        // Every group may be empty, so matches() always succeeds.
        Pattern filenamePattern = Pattern.compile("(.*?)(\\d+)?(\\.[^/]*)?");
        // Joins currentPath and the archive string with exactly one separator, so "/Photos" and
        // "/Photos/" both give "/Photos/Archive.zip".
        zipFilePath = (this.browser.currentPath.endsWith("/") ? this.browser.currentPath
                  : this.browser.currentPath + File.separator)+ this.owner.context.getString(R.string.archive) + ".zip";
        Logger.log("zipFilePath",zipFilePath);
        // bump the trailing number until the archive name is not taken
        while (hasEntryNamed(zipFilePath))
        {
           Matcher matcher = filenamePattern.matcher(zipFilePath);
           // A name with no digits before its extension gets 1 added. "Archive9.zip" becomes
           // "Archive10.zip", because the whole digit run is group 2.
           if (matcher.matches())
              zipFilePath = matcher.group(1)
                    + (matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2)) + 1)
                    + (matcher.group(3) == null ? "" : matcher.group(3));
        }
        
        // Only the file name is kept from the checked path; its folder part served only for the
        // clash check.
        zipFileName = FileUtil.getFileName(zipFilePath);
        // The name without its extension becomes the top folder inside the archive.
        String archiveFolder = FileUtil.stripExtension(zipFileName);

        // Only the name is taken from the listing path; the archive itself is built in the
        // external cache, not in the current folder.
        zipFile = new File(this.owner.context.getExternalCacheDir(), zipFileName);
                                
        // A failed createZip skips listing and adding, and its code is returned unchanged at the
        // end.
        result= zipper.createZip(zipFile.getAbsolutePath());
        if (result == 0)
        {
           List<StorageClass> cacheItems = new ArrayList<StorageClass>();
           // Only the top level is listed here. countSize below gathers the deeper entries into
           // each entry's items list.
           File[] cacheFiles = this.cacheDir.listFiles();

           if (cacheFiles != null)
              for (int i = 0; i < cacheFiles.length; ++i)
              {
                 StorageClass newEntry = new StorageClass();
                 cacheFile = cacheFiles[i];

                 // Folders get type 2 and the folder icon. Files get type 3, an icon chosen by
                 // extension, and their size in displayName, as in
                 // DropboxUnzipTask.loadExtractedFiles.
                 if (cacheFile.isDirectory())
                 {
                    newEntry.type = 2;
                    newEntry.icon = this.owner.context.getResources().getDrawable(
                          R.drawable.ic_launcher_folder);
                 }
                 else
                 {
                    newEntry.type = 3;
                    newEntry.icon = this.owner.context.getResources().getDrawable(
                          FileIcon.getIcon(FileUtil.getExtension(cacheFile.getName()))
                                .intValue());
                    newEntry.displayName = cacheFile.length();
                 }
                 newEntry.created = cacheFile.lastModified();

                 newEntry.id = cacheFile.getName();
                 newEntry.description = cacheFile.getPath();
                 cacheItems.add(newEntry);
              }

           long cacheSize = 0L;
           Iterator entryIterator = cacheItems.iterator();
           while (entryIterator.hasNext())
           {
              StorageClass item = (StorageClass) entryIterator.next();
               
             item.items = new ArrayList<StorageClass>();
             // The loop below walks item.items, which starts empty, so this call is needed to fill
             // it.
             cacheSize += FileUtil.countSize(this.owner.context, item, item.items);
           }

           entryIterator = cacheItems.iterator();

           // Walks the children that countSize gathered, not the top-level entries themselves.
           while (entryIterator.hasNext())
           {
              StorageClass cacheItem = (StorageClass) entryIterator.next();

              if (isCancelled())
                 break;
              Iterator childIterator = cacheItem.items.iterator();
              while (childIterator.hasNext())
              
              {
                 if (isCancelled())
                    break;
                 
                 StorageClass item = (StorageClass) childIterator.next();
                 // Only type 3 files are added. Folders appear only through their files' paths, so
                 // empty folders are left out.
                 if (item.type == 3)
                 {
                    publishProgress(new String[]
                          { item.id });
                    // With cacheDir at <cache>/T and a file at <cache>/T/a/b.jpg, the entry name
                    // is "Archive1/a/b.jpg".
                    String entryName = archiveFolder + item.description.substring(this.cacheDir.getAbsolutePath().length());
                    Logger.log("newfilename",entryName);
                    // item.description is the file's path in cacheDir. It supplies both the data
                    // and, with the cacheDir prefix removed, the entry name.
                    result = zipper.addFileToZip(item.description, entryName, null);
                    // An add error closes the archive and returns.
                    if (result != 0) {
                       zipper.closeZipFile();
                       return result;
                    }

                    // Each file is removed from the cache once it is in the archive; the emptied
                    // folders stay.
                    FileUtil.deleteRecursive(new File(item.description));
                 }
              }
           }
           // Also reached after a cancel, so the archive is closed with the files added so far.
           // Its result becomes the task result.
           return zipper.closeZipFile();
        }

        return result;
     }

     // hands the archive over through AppConstants, together with the browser items of the same name
     private void stageFile( File file )
     { StorageClass item;
        ArrayList<StorageClass> sourceItems = new ArrayList<StorageClass>();
        item = new StorageClass();
        // The zip is a plain file here, so the type 3 branch applies.
        if (file.isDirectory())
        {
           item.type = 2;
           item.icon = this.owner.context.getResources().getDrawable(R.drawable.ic_launcher_folder);
        }
        else
        {
           item.type = 3;
           item.icon = this.owner.context.getResources().getDrawable(
                 FileIcon.getIcon(FileUtil.getExtension(file.getName())).intValue());
           item.displayName = file.length();
        }
       
        
        item.created = file.lastModified();
        item.id  = file.getName();
        item.description = file.getPath();
        sourceItems.add(item);
        AppConstants.sourceType = 0;
        AppConstants.sourceUid = null;
        AppConstants.sourceIp = null;
        // The parent of zipFile is the external cache folder, where zipToArchive built it.
        AppConstants.sourceDir = file.getParent();
        AppConstants.sourceItems = sourceItems;
        AppConstants.destType = 2;
        AppConstants.destUid = null;
        AppConstants.destIp = null;
        // destDir is the same current path that the archive name was derived from.
        AppConstants.destDir = this.browser.currentPath;
        AppConstants.destItems = new ArrayList<StorageClass>();
        // sourceItems holds only the archive, so this collects the browser items whose id equals
        // the archive's file name.
        Iterator stagedIterator = AppConstants.sourceItems.iterator();
        while (stagedIterator.hasNext())
        {
           Iterator browserIterator;
           StorageClass entry = (StorageClass) stagedIterator.next();
           browserIterator = this.browser.items.iterator();
           while (true)
           {
              if (!browserIterator.hasNext())
              {
                 break;
              }
              
              item = ( StorageClass) browserIterator.next();
              // Compares ids, the bare names, whereas hasEntryNamed compared full paths.
              if (entry.id.equals(item.id))
              {
                 AppConstants.destItems.add(item);
              }
           }
        }
     }
  }
