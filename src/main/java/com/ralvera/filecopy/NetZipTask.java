/*
 * Runs in three stages on the worker thread. copyFiles mirrors the selected remote entries into
 * tempDir, zipFiles packs tempDir into zipFile under a name not in the listing, and
 * prepareSingleFile writes the copy plan to AppConstants. tempDir and zipFile are fields so each
 * later stage can find what the earlier one made. The host's client, locks and context are shared
 * through host, and one progress handler serves all downloads.
 */
package com.ralvera.filecopy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.helpers.ProgressDialogs;
import com.ralvera.als.helpers.CopyUtil;
import com.ralvera.als.helpers.ApiException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Zips the chosen entries of a listing: downloads them into a fresh cache folder, packs them into
 * one archive, then stages that archive as the single source of a copy into the listing's current
 * directory.
 */
class NetZipTask extends AsyncTask {

	/**
	 * Provides apiClient, context, both locks and showError, and the cancel listener reaches the
	 * client through this field.
	 */
	final ZipTaskLauncher host;
	/**
	 * Supplies the selected items, the credentials passed to remote calls, and currentPath for
	 * naming paths and for the destination.
	 */
	private StorageFragment fragment;
	
	/**
	 * Replaced by the zipping spinner in updateMessage, so later writes go to the new dialog.
	 */
	ProgressDialog progressDialog;
	Handler progressHandler = new NetZipProgressHandler(this);
	
	/**
	 * Set in copyFiles and listed by zipFiles. Each run gets its own timestamp-named folder.
	 */
	private File tempDir;
	
	private MinizipWrapper zipper = new MinizipWrapper();
	/**
	 * Set by zipFiles only after createZip has been called, and read by runJob when staging.
	 */
	private File zipFile;
	
	@Override
	protected Object doInBackground(Object... params) {
		return runJob(params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		finishTask((Integer)result);
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		updateMessage((String[])values);
	}

	public NetZipTask(ZipTaskLauncher host, StorageFragment fragment) {
		super();
		this.host = host;
		this.fragment = fragment;
	}

	@Override
	protected void onPreExecute() {
		// Clears a cancel flag left on the shared client by an earlier run, so it cannot abort
		// this one.
		host.apiClient.setCancelled(false);
		
		progressDialog = ProgressDialogs.createProgress(host.context, host.context.getString(R.string.loading), "");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, host.context.getString(R.string.cancel), new NetZipCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		
		// Released in finishTask or in onCancelled. Only one of these runs for a given execution.
		host.wifiLock.acquire();
		host.wakeLock.acquire();
		
		super.onPreExecute();
	}

	/**
	 * params[0] holds positions in fragment.items. Returns 0 on success, -1 on a copy failure, or else
	 * the archive error code. A cancel skips the later steps, but 0 is still returned.
	 */
	protected Integer runJob(Object... params) {
		int result;
		
		// Downloading comes first. A nonzero code here returns before anything is zipped or
		// staged.
		result = copyFiles((List<Integer>)params[0]);
		if( result != 0 ) {
			return result;
		}
		
		if( !isCancelled() ) {
			// A two-element update makes updateMessage swap in the spinner dialog. A one-element
			// update only changes the message text.
			publishProgress(new String[] { "", "" });
			result = zipFiles();
			if( result != 0 ) {
				return result;
			}
		}
		
		if( !isCancelled() ) {
			// Reached only after zipFiles returned 0, so zipFile holds the finished archive.
			prepareSingleFile(zipFile);
		}
		
		return 0;
	}
	
	protected void updateMessage(String... values) {
		// Runs on the UI thread. copyFiles and zipFiles send one-string updates with the current
		// entry id.
		if( values.length == 1 ) {
			progressDialog.setMessage(values[0]);
		} else {
			// Zipping reports no progress value, so the bar dialog is replaced by a spinner.
			progressDialog.dismiss();
			progressDialog = ProgressDialogs.create(host.context, host.context.getString(R.string.zipping), "");
			progressDialog.show();
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled() {
		// Releases the locks that finishTask would have released, since finishTask does not run
		// after a cancel.
		host.wifiLock.release();
		host.wakeLock.release();
		
		super.onCancelled();
	}
	
	protected void finishTask(Integer result) {
		host.wifiLock.release();
		host.wakeLock.release();
		progressDialog.dismiss();
		
		// On 0, startMoveTo uses the state that prepareSingleFile staged.
		if( result == 0 ) {
			fragment.startMoveTo(fragment);
		} else {
			// Also reached for -1 from the copy step, which goes through the same error-string
			// lookup.
			host.showError(host.context, fragment, host.context.getString(MinizipWrapper.errorMessageId(result)) + " (" + result + ")");
		}
		
		super.onPostExecute(result);
	}
	
	/**
	 * Matches only when a description holds exactly the same full path string.
	 */
	private boolean isNameTaken(String name) {
		// zipFiles calls this with full remote paths built from currentPath.
		for( StorageClass item : fragment.items ) {
			if( item.description.equals(name) ) {
				return true;
			}
		}
		return false;
	}
	
	private int copyFiles(List<Integer> positions) {
		tempDir = new File(host.context.getExternalCacheDir(), String.valueOf(System.currentTimeMillis()));
		FileUtil.makeDir(tempDir);
		
		List<StorageClass> files = new ArrayList<StorageClass>();
		// Positions are resolved into items before any remote call, so the work list does not
		// change if the listing changes.
		for( int index : positions ) {
			files.add(fragment.items.get(index));
		}
		
		// Every listing finishes before any download starts, so the progress handler gets the byte
		// total up front. Any listing error aborts with -1.
		long totalSize = 0;
		for( StorageClass resource : files ) {
			// collectItems fills resource.items with the entries under resource and returns a size
			// that is summed into the total.
			resource.items = new ArrayList<StorageClass>();
			try {
				totalSize += CopyUtil.collectItems(
						host.apiClient, fragment.passwordKey, fragment.displayName, host.context, resource, resource.items);
			} catch (IOException e) {
				e.printStackTrace();
				return MinizipWrapper.ZIP_ERRNO;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return MinizipWrapper.ZIP_ERRNO;
			} catch (ApiException e) {
				e.printStackTrace();
				return MinizipWrapper.ZIP_ERRNO;
			}
		}
		
		Logger.debug("ZipMachine", "totalSize: " + String.valueOf(totalSize));
		// One handler and one total serve every download, so the bar advances across all files
		// together.
		host.apiClient.setProgressHandler(progressHandler, totalSize);
		for( StorageClass resource : files ) {
			if( isCancelled() ) {
				break;
			}
			for( StorageClass item : (List<StorageClass>) resource.items ) {
				if( isCancelled() ) {
					break;
				}
				// Each entry's id is shown in the dialog message while it is handled.
				publishProgress(new String[] { item.id });
				
				// Keeps the path below currentPath, leading slash included. With currentPath
				// "/music/" or "/music", "/music/a/b.mp3" maps to tempDir + "/a/b.mp3".
				String destPath = tempDir.getAbsolutePath()
						+ item.description.substring(fragment.currentPath.endsWith("/") ? fragment.currentPath.length() - 1 : fragment.currentPath.length());
				Logger.debug("destPath", destPath);
				
				File dest = new File(destPath);
				try {
					// Rejects any entry whose resolved path leaves tempDir, such as one containing
					// "..".
					if( !isInsideDir(tempDir, dest) ) {
						Logger.debug("destPath", "outside of temp dir: " + destPath);
						return MinizipWrapper.ZIP_ERRNO;
					}
					// Type 2 is a directory. Every other type is downloaded as a file.
					if( item.type == 2 ) {
						// for directory
						RemoteFolderCreator creator = new RemoteFolderCreator();
						// Directories are created under tempDir so later files have a place to
						// land.
						creator.ensureDirectory(dest);
					} else {
						// for file
						FileDownloader downloader = new FileDownloader();
						// Downloads item.path into the matching place under tempDir. An
						// IOException aborts the whole job with -1.
						downloader.downloadFile(host.apiClient, fragment.passwordKey, fragment.displayName, item.path, dest);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return MinizipWrapper.ZIP_ERRNO;
				}
			}
		}
		
		return 0;
	}
	
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		// Canonical paths resolve ".." segments and symlinks before the prefix test.
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator check stops "/cache/123abc" from counting as inside "/cache/123".
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	private int zipFiles() {
		// Group 2 is a number right before the dot, and group 3 is the extension onward.
		Pattern pattern = Pattern.compile("(.*?)(\\d+)?(\\.[^/]*)?");
		Matcher matcher;
		// The candidate is the current folder plus the archive string resource and ".zip", with a
		// slash added only when currentPath lacks one.
		String zipFilePath = (fragment.currentPath.endsWith("/") ? fragment.currentPath : fragment.currentPath + File.separator)
				+ host.context.getString(R.string.archive) + ".zip"; 
		Logger.debug("zipFilePath", zipFilePath);
		// bump the trailing number until the archive name is not in the current listing
		while( isNameTaken(zipFilePath) ) {
			matcher = pattern.matcher(zipFilePath);
			if( matcher.matches() ) {
				// "x.zip" becomes "x1.zip", then "x2.zip". "x9.zip" becomes "x10.zip".
				zipFilePath = matcher.group(1) + (matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2)) + 1) + (matcher.group(3) == null ? "" : matcher.group(3));
			}
		}
		
		// For "/d/x1.zip", fileName is "x1.zip" and archiveFolder is "x1", which becomes the root
		// folder inside the archive.
		String fileName = FileUtil.getFileName(zipFilePath);
		String archiveFolder = FileUtil.stripExtension(fileName);
		// The archive lives in the cache root, outside tempDir, so it is never packed into itself.
		zipFile = new File(host.context.getExternalCacheDir(), fileName);
		// A nonzero result from createZip is returned as it stands, and nothing is added.
		int result = zipper.createZip(zipFile.getAbsolutePath());
		if( result == 0 ) {
			// Only the top level of tempDir is listed here. countSize then collects the entries
			// under each top-level item.
			File[] files = tempDir.listFiles();
			List<StorageClass> items = new ArrayList<StorageClass>();
			if( files != null ) {
				StorageClass item;
				for( int i = 0; i < files.length; i++ ) {
					item = new StorageClass();
					File file = files[i];
					if( file.isDirectory() ) {
						item.type = 2;
						item.icon = host.context.getResources().getDrawable(R.drawable.ic_launcher_folder);
					} else {
						item.type = 3;
						item.icon = host.context.getResources().getDrawable(FileIcon.getIcon(FileUtil.getExtension(file.getName())));
						item.displayName = file.length();
					}
					item.created = file.lastModified();
					item.id = file.getName();
					item.description = file.getPath();
					
					items.add(item);
				}
			}
			
			long totalSize = 0;
			for( StorageClass item : items ) {
				// item.items receives every entry under the top-level item, and the loop below
				// walks those lists.
				item.items = new ArrayList<StorageClass>();
				totalSize += FileUtil.countSize(host.context, item, item.items);
			}
			
			String entryName;
			for( StorageClass resource : items ) {
				if( isCancelled() ) {
					break;
				}
				for( StorageClass item : (List<StorageClass>) resource.items ) {
					if( isCancelled() ) {
						break;
					}
					// Only type 3 entries are added. Folders appear only through the paths of the
					// files under them.
					if( item.type == 3 ) {
						publishProgress(new String[] { item.id });
						// archiveFolder "x", tempDir "/c/123" and file "/c/123/a/b.txt" give the entry
						// "x/a/b.txt".
						entryName = archiveFolder + item.description.substring(tempDir.getAbsolutePath().length());
						Logger.debug("newfilename", entryName);
						// Entries are added without a password, because null is passed.
						result = zipper.addFileToZip(item.description, entryName, null);
						if( result != 0 ) {
							// The archive is closed before returning, and the add's error code is
							// returned, not the close result.
							zipper.closeZipFile();
							return result;
						}
						// Each file is deleted once it is stored, which frees cache space while
						// zipping goes on.
						FileUtil.deleteRecursive(new File(item.description));
					}
				}
			}
			
			// The close result becomes the return value, so a failed close counts as an error.
			result = zipper.closeZipFile();
		}
		
		return result;
	}
	
	// sets up the shared transfer state to copy the archive into the current directory
	private void prepareSingleFile(File file) {
		// Builds the one-item source list for the archive, with the same fields that loadEntries
		// in NetUnzipTask sets.
		List<StorageClass> items = new ArrayList<StorageClass>();
		StorageClass item = new StorageClass();
		if( file.isDirectory() ) {
			item.type = 2;
			item.icon = host.context.getResources().getDrawable(R.drawable.ic_launcher_folder);
		} else {
			item.type = 3;
			item.icon = host.context.getResources().getDrawable(FileIcon.getIcon(FileUtil.getExtension(file.getName())));
			item.displayName = file.length();
		}
		item.created = file.lastModified();
		item.id = file.getName();
		item.description = file.getPath();
		
		items.add(item);
		
		// Source is local (type 0) at the archive's folder. Destination is the network device
		// (type 1) at the listing's current directory.
		AppConstants.sourceType = 0;
		AppConstants.sourceUid = null;
		AppConstants.sourceIp = null;
		// The archive sits in the external cache root, so that folder becomes the source
		// directory.
		AppConstants.sourceDir = file.getParent();
		AppConstants.sourceItems = items;
		AppConstants.destType = 1;
		// The destination uses the listing's passwordKey and displayName as its uid and ip.
		AppConstants.destUid = fragment.passwordKey;
		AppConstants.destIp = fragment.displayName;
		AppConstants.destDir = fragment.currentPath;
		AppConstants.destItems = new ArrayList<StorageClass>();
		// A listed entry with the same id as the archive is recorded as a conflict.
		for( StorageClass staged : AppConstants.sourceItems ) {
			for( StorageClass resource : fragment.items ) {
				if( staged.id.equals(resource.id) ) {
					AppConstants.destItems.add(resource);
				}
			}
		}
	}
}
