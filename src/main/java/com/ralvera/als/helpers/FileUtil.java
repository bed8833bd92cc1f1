/*
 * Static file helpers for local storage: deletion, recursive size listing into StorageClass items,
 * opening files or URLs with a viewer, extension and MIME lookups, media-scan broadcasts and a
 * cancellable copy with percentage progress. Copy progress lives in static fields shared by every
 * copyFile call. startProgress must run first to set the handler and total; copyFile then
 * accumulates bytes across calls and posts each new whole percent. setCancelled stops the loop and
 * deletes the partial target, and deletion recurses depth first so directories are empty before
 * their own delete.
 */
package com.ralvera.als.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.ralvera.filecopy.R;
import com.ralvera.filecopy.StorageClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileUtil {

    public static boolean makeDir(File file) {
        return file.mkdir();
    }

    public static boolean renameFile(File path, File new_path) {
        return path.renameTo(new_path);
    }

    public static void clearCache(Context context) {
    	try {
	        File cacheDir = context.getExternalCacheDir();
	        if (cacheDir != null && cacheDir.isDirectory()) {
	            for(File file : cacheDir.listFiles()) {
	                // Removes each top-level entry of the external cache except directories named
	                // "http" and "images"; a plain file with either name is still deleted.
	                if(!file.isDirectory() || (!file.getName().equals("http") && !file.getName().equals("images"))) FileUtil.deleteRecursive(file);
	            }
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Deletes children before the directory itself, since a non-empty directory cannot be deleted.
     * It stops and returns false at the first child that fails, leaving later siblings in place.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                if(!deleteRecursive(new File(fileOrDirectory, children[i]))) return false;
            }
        }
        return fileOrDirectory.delete();
    }

    public static boolean deleteWithScan(Context context, File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                if(!deleteWithScan(context, new File(fileOrDirectory, children[i]))) return false;
            }
        }
        // Each entry is broadcast to the media scanner only after it is actually deleted; a failed
        // delete returns false and stops the parent's loop.
        if (fileOrDirectory.delete()) {
            scanFile(context, fileOrDirectory);
            return true;
        }
        return false;
    }

    /**
     * Same walk as DropboxUtil.totalSize, over the local file system: items receives the root and
     * every descendant in pre-order, and the return is the sum of file lengths. Example: a folder
     * with a 100-byte file and a subfolder holding a 25-byte file returns 125 and adds four items.
     */
    public static long countSize(Context context, StorageClass item, List items) {
    	items.add(item);
        if (item.type == 2) {
        	long size = 0;
        	File[] listFiles = new File(item.description).listFiles();
        	// A folder that cannot be read lists as null and adds nothing.
        	if (listFiles == null)
        		return size;
        	for(File file : listFiles) {
        		StorageClass child = new StorageClass();
                if(file.isDirectory()) {
                	child.type = 2;
                	child.icon = context.getResources().getDrawable(R.drawable.ic_launcher_folder);
                } else {
                	child.type = 3;
                	child.icon = context.getResources().getDrawable(FileIcon.getIcon(FileUtil.getExtension(file.getName())));
                	child.displayName = file.length();
                }
                child.created = file.lastModified();
                child.id = file.getName();
                child.description = file.getPath();
                size += countSize(context, child, items);
        	}
            return size;
        } else
        	return item.displayName;
    }

    public static boolean openFile(Context context, File file) {
        if (file == null) return false;

        Intent intent = new Intent();
        // With this flag the launched viewer is cleared from the task when the task is reset from
        // the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setAction(Intent.ACTION_VIEW);

        String mime = FileUtil.getMimeType(file.getName());
        // The MIME type comes from the name alone, so an unknown extension yields
        // application/octet-stream and may find no viewer.
        intent.setDataAndType(Uri.fromFile(file), mime);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean openUrl(Context context, String filename, String url) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setAction(Intent.ACTION_VIEW);

        String mime = FileUtil.getMimeType(filename);
        intent.setDataAndType(Uri.parse(url), mime);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getMimeType(String filename) {
        final String extension = FileUtil.getExtension(filename);
        // MimeTypeMap returns null for extensions it does not know, including the empty one from a
        // dot-less name. Three video types are then filled in by hand before falling back to the
        // generic binary type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            if (extension.equals("rmvb")) { //Special workaround for rmvb files
                type = "video/rmvb";
            } else if (extension.equals("flv")) {
            	type = "video/x-flv";
            } else if (extension.equals("mkv")) {
            	type = "video/x-matroska";
            } else {
                type = "application/octet-stream";
            }
        }
        return type;
    }

    public static String getExtension(String filename) {
        // Lowercases first, then takes the text after the last dot: "Movie.Final.MKV" gives "mkv",
        // "README" gives "", and ".nomedia" gives "nomedia".
        String result = filename.toLowerCase();
        final int p = result.lastIndexOf(".");
        if (p >= 0) {
            result = result.substring(p + 1);
        } else {
            result = "";
        }
        return result;
    }

    public static String getFileName(String path) {
        String result = path;
        int p = result.lastIndexOf(File.separator);
        if (p >= 0) {
            result = result.substring(p + 1);
        }
        return result;
    }

    public static String stripExtension(String filename) {
        String result = filename;
        // Removes everything from the last dot on, without lowercasing: "a.b.TXT" gives "a.b".
        final int p = result.lastIndexOf(".");
        if (p >= 0) {
            result = result.substring(0, p);
        }
        return result;
    }

    public static boolean canOpenHttp(Context context, String filename) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String type = FileUtil.getMimeType(filename);
        intent.setDataAndType(Uri.parse("http:"), type);
        // MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, which
        // startActivity needs for an implicit intent, so a positive count means a viewer for this
        // type and scheme can be launched.
        final List<ResolveInfo> result = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Logger.log("FileUtil", "http:" + result.size());
        return result.size() > 0;
    }

    public static boolean canOpenFile(Context context, String filename) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String type = FileUtil.getMimeType(filename);
        intent.setDataAndType(Uri.parse("file:"), type);
        final List<ResolveInfo> result = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Logger.log("FileUtil", "file:" + result.size());
        return result.size() > 0;
    }

    /**
     * Block size of the external storage, used as the copy buffer size.
     */
    @SuppressWarnings("deprecation")
    public static int getBlockSize() {
        // Reads the external storage root, so the buffer size follows that volume even when
        // copying elsewhere.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getBlockSize();
    }

    /**
     * Copy progress state shared across copyFile calls and reset only by startProgress. cancelled
     * is left out of that reset and stays set until setCancelled(false).
     */
    private static Handler progressHandler;
    private static long totalBytes;
    private static long copiedBytes;
    private static int lastPercent;
    private static boolean cancelled;

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[getBlockSize()];
            int len;
            // The read happens before the cancel check, so a chunk read after cancellation is
            // dropped rather than written; the loop also ends when read returns -1.
            while ((len = in.read(buf)) > 0 && !cancelled) {
                out.write(buf, 0, len);
                copiedBytes += len;
                // Percent of the whole batch: with totalBytes 2000 and copiedBytes 500 after this
                // chunk, percent is 25. It is reported only when it rises above the last value
                // sent.
                int percent = (int) (100.0 * ((double) copiedBytes / totalBytes));
                if (percent > lastPercent) {
                    lastPercent = percent;
                    reportProgress(progressHandler, lastPercent);
                }
            }
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
            // A cancelled copy leaves a partial file, which is removed here after both streams are
            // closed.
            if (cancelled) {
            	Logger.log("FileUtil", "Delete incomplete file: " + dst);
            	FileUtil.deleteRecursive(dst);
            }
        }
    }

    public static void startProgress(Handler handler, long totalSize) {
        progressHandler = handler;
        totalBytes = totalSize;
        copiedBytes = 0;
        lastPercent = 0;
    }

    public static void setCancelled(boolean value) {
    	cancelled = value;
    }

    private static void reportProgress(Handler handler, int value) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            // The receiver must read the percentage from arg1.
            msg.arg1 = value;
            handler.sendMessage(msg);
        }
    }

    public static void scanFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    public static void scanDirectory(Context context, File dir) {
        try {
            // Creates a placeholder file named temp in dir and scans it. MediaScanListener deletes
            // the file once the scan finishes, which broadcasts a scan of the removed path.
            File tempFile = new File(dir, "temp");
            tempFile.createNewFile();
            MediaScannerConnection.scanFile(context,
                    new String[] { tempFile.getAbsolutePath() },
                    null,
                    new MediaScanListener(context, tempFile));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String formatSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
