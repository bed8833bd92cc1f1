/*
 * Builds a zip of the browser's selected items and prepares a move of it into the browser's
 * current folder. execute takes a List of indexes into browser.items. zipSelected picks a free
 * archive name, creates the archive in the external cache, expands each selection with countSize
 * and adds every file under one top folder. On success stageFile describes the archive in
 * AppConstants, and onPostExecute dismisses the dialog and then starts the move or shows the coded
 * error.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zips the selected local items straight from their own paths into an archive in the external
 * cache, then hands it over through AppConstants. Unlike DropboxZipTask, it takes no locks, makes no
 * copy and deletes nothing.
 */
class LocalZipTask extends AsyncTask
{

  private MinizipWrapper zipper = new MinizipWrapper();
  /**
   * Set by zipSelected and read by runInBackground when it stages the archive.
   */
  private File zipFile;
  private StorageFragment browser;
  private ProgressDialog progressDialog;
  final ZipTaskLauncher owner;

  
  public LocalZipTask(ZipTaskLauncher owner, StorageFragment browser)
  {
    this.owner = owner;
    this.browser = browser;
  }

  @Override
  protected Object doInBackground( Object ... params)
  {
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
     updateProgress((String[])values);
  }

  @Override
  protected void onPreExecute()
  {
     progressDialog = ProgressDialogs.create(this.owner.context, 
           this.owner.context.getString(R.string.zipping), "");
     
     progressDialog.show();
     super.onPreExecute();
  }

  protected Integer runInBackground( Object ... params)
  {
   
     // params[0] must be the List of selected indexes into browser.items; a nonzero code returns
     // before anything is staged.
     Integer result = zipSelected((List)params[0]);
     if (result != 0)
        return result;

     // A cancelled run stages nothing.
     if (!isCancelled())
     {
        stageFile(zipFile);
     }
     
     return result;
  }

  protected void updateProgress( String ... values )
  {
     // Every update carries exactly one value, the name of the file being added.
     progressDialog.setMessage(values[0]);
     super.onProgressUpdate(values);
  }

  protected void showResult( Integer result )
  {
     progressDialog.dismiss();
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


  private boolean hasEntryNamed( String path )
  {
     // Compares full paths held in description rather than names, so only an entry at exactly that
     // path counts as taken.
     Iterator<StorageClass> itemIterator = this.browser.items.iterator();
     while (true)
     
     {
         if (!itemIterator.hasNext())
             return false;
        
         if (itemIterator.next().description.equals(path))
             return true;
         
     }
  }

  /**
   * selected holds indexes into browser.items. Returns 0, or the first nonzero code from the zip
   * calls.
   */
  private int zipSelected( List<Integer> selected )
  {

     String zipFilePath;
     String zipFileName;
     int result = 0;
     long totalSize;
     // Group 1 takes the shortest prefix, group 2 an optional run of digits before the extension,
     // and group 3 an optional extension from a dot with no slash after it.
     Pattern filenamePattern = Pattern.compile("(.*?)(\\d+)?(\\.[^/]*)?");
     // Example: currentPath "/sdcard/Music" gets a separator added, giving "/sdcard/Music/" plus
     // the archive string plus ".zip".
     zipFilePath = (this.browser.currentPath.endsWith("/") ? this.browser.currentPath
           : this.browser.currentPath + File.separator)+ this.owner.context.getString(R.string.archive) + ".zip";
     Logger.log("zipFilePath",zipFilePath);
     // bump the trailing number until the archive name is not taken
     while (hasEntryNamed(zipFilePath))
     {
        Matcher matcher = filenamePattern.matcher(zipFilePath);
        // "/Music/Archive.zip" becomes "/Music/Archive1.zip", then "/Music/Archive2.zip". The
        // pattern always matches, so each pass changes the name.
        if (matcher.matches())
           zipFilePath = matcher.group(1)
                 + (matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2)) + 1)
                 + (matcher.group(3) == null ? "" : matcher.group(3));
     }
     
     // Only the file name is used from the chosen path, since the archive is written to the
     // external cache, not to currentPath.
     zipFileName = FileUtil.getFileName(zipFilePath);
     // The name without its extension becomes the top folder that every entry inside the archive
     // sits under.
     String archiveFolder = FileUtil.stripExtension(zipFileName);

     zipFile = new File(this.owner.context.getExternalCacheDir(), zipFileName);
                             
     // A nonzero code means the archive was not created, so it is returned directly and no files
     // are added.
     result= zipper.createZip(zipFile.getAbsolutePath());
     if (result == 0)
     {
        List<StorageClass> selectedItems = new ArrayList<StorageClass>();
        Iterator<Integer> selectedIterator = selected.iterator();

        // Indexes are turned into items first, so the later loops work on the chosen entries only.
        while (selectedIterator.hasNext())
           selectedItems.add(this.browser.items.get(selectedIterator.next()));

        Iterator<StorageClass> itemIterator = selectedItems.iterator();
        totalSize = 0L;
        while (itemIterator.hasNext())
        {
           StorageClass item = itemIterator.next();

           item.items = new ArrayList<StorageClass>();
           // The loop below walks item.items, which starts empty, so this call must fill it. The
           // byte total is only logged.
           totalSize += FileUtil.countSize(owner.context, item, item.items);
        }

        Logger.log("ZipMachine", "totalSize: " + String.valueOf(totalSize));
        itemIterator = selectedItems.iterator();

        while (itemIterator.hasNext())
        {
           StorageClass selectedItem = itemIterator.next();

           if (isCancelled())
              break;
           Iterator childIterator = selectedItem.items.iterator();

           while (childIterator.hasNext())
           {

              if (isCancelled()) break;
              StorageClass item = (StorageClass) childIterator.next();

              // Only type 3 files are added, so empty folders are left out.
              if (item.type == 3)
              {
                 publishProgress(new String[]
                       { item.id });
                 // Keeps the separator after the current folder. With currentPath "/sdcard/Music/"
                 // and a file "/sdcard/Music/a/b.mp3", the cut is at 13, giving "Archive/a/b.mp3".
                 String entryName = archiveFolder + item.description.substring(this.browser.currentPath.endsWith("/") ? this.browser.currentPath.length() - 1 : this.browser.currentPath.length());
                 Logger.log("newfilename",entryName);
                 // Each file is read from its own local path and stored under entryName inside the
                 // archive.
                 result = zipper.addFileToZip(item.description, entryName, null);
                 // An add error closes the archive and returns.
                 if (result != 0) {
                    zipper.closeZipFile();
                    return result;
                 }
              }
           }
        }

        // Also reached after a cancel, closing the archive with the files added so far.
        return zipper.closeZipFile();
     }

     return result;
  }

  // hands the archive over through AppConstants, together with the browser items of the same name
  private void stageFile( File file )
  { StorageClass item;
     ArrayList<StorageClass> sourceItems = new ArrayList<StorageClass>();
     item = new StorageClass();
     // The folder branch applies only if a directory sits at that path; the archive itself takes
     // the file branch.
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
        // displayName is given the archive's byte length.
        item.displayName = file.length();
     }
    
     
     item.created = file.lastModified();
     item.id  = file.getName();
     item.description = file.getPath();
  
     sourceItems.add(item);
     AppConstants.sourceType = 0;
     AppConstants.sourceUid = null;
     AppConstants.sourceIp = null;
     // The source folder is the external cache folder where the archive was written.
     AppConstants.sourceDir = file.getParent();
     AppConstants.sourceItems = sourceItems;
     // Set to 0 here, where DropboxZipTask sets 2.
     AppConstants.destType = 0;
     AppConstants.destUid = null;
     AppConstants.destIp = null;
     AppConstants.destDir = this.browser.currentPath;
     AppConstants.destItems = new ArrayList<StorageClass>();
     // Gathers browser items that share the archive's name; sourceItems holds exactly one item, so
     // the outer loop runs once.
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
           if (entry.id.equals(item.id))
           {
              AppConstants.destItems.add(item);
           }
        }
     }
  }
}
