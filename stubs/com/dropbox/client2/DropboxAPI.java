/*
 * Stand-in for the Dropbox SDK, working on a local folder that stands for the account's files:
 * the system property dropbox.folder, by default <java.io.tmpdir>/dropbox. The Dropbox path
 * "/a/b" is <folder>/a/b.
 */
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dropbox.client2.exception.DropboxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<SESS_T> {

	/**
	 * Thumbnails fit in a square of this many pixels (ICON_64x64).
	 */
	private static final int THUMB_PIXELS = 64;

	private final SESS_T session;
	private final File root;

	public DropboxAPI(SESS_T session) {
		this.session = session;
		root = new File(System.getProperty("dropbox.folder",
				new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
		root.mkdirs();
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * quota is the folder's disk, or the bytes the system property dropbox.quota gives;
	 * quotaNormal the bytes of the files under the folder.
	 */
	public Account accountInfo() throws DropboxException {
		Account account = new Account();
		account.quota = Long.getLong("dropbox.quota", root.getTotalSpace());
		account.quotaNormal = usedBytes(root);
		// Always 0 in this stub, while the real Account reports the bytes of shared folders.
		account.quotaShared = 0;
		return account;
	}

	/**
	 * With list set, a folder's entry holds its children in contents. fileLimit, hash and rev
	 * are not used.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		File file = existing(path);
		Entry entry = entry(file, path);
		if (list && entry.isDir) {
			File[] children = file.listFiles();
			if (children == null)
				throw new DropboxException("Cannot list " + path);
			entry.contents = new ArrayList<Entry>();
			for (File child : children)
				entry.contents.add(entry(child, entry.path + "/" + child.getName()));
		}
		return entry;
	}

	/**
	 * Missing parent folders are made too; an existing path is an error.
	 */
	public Entry createFolder(String path) throws DropboxException {
		File folder = file(path);
		if (folder.exists() || !folder.mkdirs())
			throw new DropboxException("Cannot create folder " + path);
		return entry(folder, path);
	}

	/**
	 * A folder goes with everything under it.
	 */
	public void delete(String path) throws DropboxException {
		if (!deleteAll(existing(path)))
			throw new DropboxException("Cannot delete " + path);
	}

	/**
	 * Also renames. The target must not exist; missing parent folders are made.
	 */
	public Entry move(String fromPath, String toPath) throws DropboxException {
		File from = existing(fromPath);
		File to = file(toPath);
		if (to.exists())
			throw new DropboxException(toPath + " exists");
		to.getParentFile().mkdirs();
		if (!from.renameTo(to))
			throw new DropboxException("Cannot move " + fromPath + " to " + toPath);
		return entry(to, toPath);
	}

	/**
	 * rev is ignored, so the current file is always read; the real SDK returns the given revision.
	 */
	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		File file = existing(path);
		if (file.isDirectory())
			throw new DropboxException(path + " is a folder");
		try {
			return new DropboxInputStream(new FileInputStream(file), new DropboxFileInfo(file.length()));
		} catch (FileNotFoundException e) {
			throw new DropboxException(e.toString());
		}
	}

	/**
	 * Nothing is written until upload is called. parentRev is not used.
	 */
	public UploadRequest putFileRequest(String path, InputStream is, long length,
			String parentRev, ProgressListener listener) {
		// This stub's upload always overwrites an existing file. The real putFileRequest keeps an
		// existing file unless parentRev matches its latest rev, storing the upload under another
		// name instead.
		return new UploadRequest(file(path), path, is, length, listener);
	}

	/**
	 * The link is a file: URL of the file itself.
	 */
	public DropboxLink media(String path, boolean ssl) throws DropboxException {
		// ssl is ignored here.
		return new DropboxLink(Uri.fromFile(existing(path)).toString());
	}

	/**
	 * A PNG of the image scaled down to fit in 64x64, the one size and format there are. A file
	 * that is no image is an error.
	 */
	public DropboxInputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format)
			throws DropboxException {
		String file = existing(path).getPath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		// decode at the smallest power-of-two reduction that still covers the thumbnail
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMB_PIXELS)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap image = BitmapFactory.decodeFile(file, options);
		if (image == null)
			throw new DropboxException("No thumbnail for " + path);
		float scale = (float) THUMB_PIXELS / Math.max(image.getWidth(), image.getHeight());
		if (scale < 1)
			image = Bitmap.createScaledBitmap(image,
					Math.max(1, Math.round(image.getWidth() * scale)),
					Math.max(1, Math.round(image.getHeight() * scale)), true);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		return new DropboxInputStream(new ByteArrayInputStream(png.toByteArray()),
				new DropboxFileInfo(png.size()));
	}

	private File file(String path) {
		return new File(root, path);
	}

	private File existing(String path) throws DropboxException {
		File file = file(path);
		if (!file.exists())
			throw new DropboxException(path + " not found");
		return file;
	}

	/**
	 * The entry of a file that exists. Its path is the given one with no doubled or trailing "/".
	 */
	static Entry entry(File file, String path) {
		Entry entry = new Entry();
		entry.path = ("/" + path).replaceAll("/+", "/");
		if (entry.path.length() > 1 && entry.path.endsWith("/"))
			entry.path = entry.path.substring(0, entry.path.length() - 1);
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		SimpleDateFormat format = new SimpleDateFormat(RESTUtility.DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		entry.modified = format.format(new Date(file.lastModified()));
		return entry;
	}

	private static long usedBytes(File file) {
		if (!file.isDirectory())
			return file.length();
		long bytes = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				bytes += usedBytes(child);
		return bytes;
	}

	private static boolean deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteAll(child);
		return file.delete();
	}

	/**
	 * Holds only these fields; the real Entry also has others such as rev, hash, mimeType and
	 * size.
	 */
	public static class Entry {
		public long bytes;
		public boolean isDir;
		/**
		 * Last change, in the form RESTUtility.parseDate reads.
		 */
		public String modified;
		public String path;
		/**
		 * A folder's children, filled by metadata when asked to list; null otherwise.
		 */
		public List<Entry> contents;

		/**
		 * The last part of path; "" for the root.
		 */
		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/**
	 * Has no displayName or uid, which the real Account carries.
	 */
	public static class Account {
		public long quota;
		public long quotaNormal;
		public long quotaShared;
	}

	/**
	 * Only url is kept; the real DropboxLink also gives the date the link expires.
	 */
	public static class DropboxLink {
		public final String url;

		DropboxLink(String url) {
			this.url = url;
		}
	}

	public static class DropboxFileInfo {
		private final long fileSize;

		DropboxFileInfo(long fileSize) {
			this.fileSize = fileSize;
		}

		public long getFileSize() {
			return fileSize;
		}
	}

	public static class DropboxInputStream extends FilterInputStream {
		private final DropboxFileInfo info;

		DropboxInputStream(InputStream in, DropboxFileInfo info) {
			super(in);
			this.info = info;
		}

		public DropboxFileInfo getFileInfo() {
			return info;
		}
	}

	/**
	 * One upload, started by upload and stopped by abort.
	 */
	public static class UploadRequest {
		private final File file;
		private final String path;
		private final InputStream in;
		private final long length;
		private final ProgressListener listener;
		private volatile boolean aborted = false;

		UploadRequest(File file, String path, InputStream in, long length, ProgressListener listener) {
			this.file = file;
			this.path = path;
			this.in = in;
			this.length = length;
			this.listener = listener;
		}

		/**
		 * Takes effect at the next block, also when called from the listener.
		 */
		public void abort() {
			aborted = true;
		}

		/**
		 * Copies the stream to the file, replacing it, and tells the listener after each block.
		 * An aborted or failed upload leaves no file and throws.
		 */
		public Entry upload() throws DropboxException {
			boolean done = false;
			OutputStream out = null;
			try {
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				long written = 0;
				int count;
				while (!aborted && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					written += count;
					if (listener != null)
						listener.onProgress(written, length);
				}
				if (aborted)
					throw new DropboxException("Upload of " + path + " aborted");
				out.close();
				out = null;
				done = true;
				return entry(file, path);
			} catch (IOException e) {
				throw new DropboxException(e.toString());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
				if (!done)
					file.delete();
			}
		}
	}

	public enum ThumbSize {
		ICON_64x64
	}

	public enum ThumbFormat {
		PNG
	}
}
