/*
 * Sends authenticated requests to a drive over HttpURLConnection. open builds every connection
 * with basic auth from the stored password, and post writes a URL-encoded form on top of it. The
 * public calls read the reply through a ResultParser, save it as a file, or decode it as a
 * Drawable. Downloads and uploads share copy, which checks the cancelled flag on each block and
 * advances doneBytes against totalBytes to report percent. Because those counters belong to the
 * instance, one client runs one transfer sequence at a time.
 */
package com.ralvera.als.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.ralvera.als.xml.ResultParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Talks to a NextDrive over HTTP. API calls are POSTs of form fields to
 * http://<ip>/nextdrive.api whose XML reply a parser reads; files are fetched with a GET.
 * The first argument of every call is the drive's uid: the drive's password is kept Base64
 * encoded in the default SharedPreferences under that uid, and is sent as HTTP basic auth for
 * the user "userid".
 *
 * One transfer runs at a time: setProgressHandler starts a sequence of downloads and uploads
 * whose bytes add up to the given total, and the handler gets the percent done in arg1.
 */
public class ApiClient {
	private static final String USER = "userid";
	/**
	 * Under multipart/form-data, this delimiter must not appear inside any part.
	 */
	private static final String BOUNDARY = "----NextDriveFormBoundary";

	private Context context;
	private Handler progressHandler;
	/**
	 * These are the bytes expected across the whole sequence, the bytes moved so far, and the last
	 * percent sent. copy posts a message only when the percent rises above lastPercent.
	 */
	private long totalBytes;
	private long doneBytes;
	private int lastPercent;
	/**
	 * Declared volatile so that a setCancelled call from another thread is seen by the copy loop
	 * of a running transfer.
	 */
	private volatile boolean cancelled;

	public ApiClient(Context context) {
		this.context = context;
	}

	/**
	 * Posts params and returns what the parser makes of the reply: Boolean for a ResultParser,
	 * a List, DeviceInfo, ... for the others. A refused call or a reply whose status is not ok
	 * (for a parser that yields a value) throws ApiException; a ResultParser yields false.
	 */
	public Object request(String uid, String url, Map params, ResultParser parser)
			throws ApiException, IOException, XmlPullParserException {
		HttpURLConnection connection = post(uid, url, params);
		try {
			// The 401 is checked before the body is read, because getInputStream throws
			// IOException for error status codes.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new ApiException("Unauthorized");
			}
			Object result;
			InputStream in = connection.getInputStream();
			try {
				result = parser.parse(in);
			} finally {
				in.close();
			}
			// parser.message supplies the exception text when the parser yields no value.
			if (result == null) {
				throw new ApiException(parser.message);
			}
			return result;
		} finally {
			// disconnect runs on every path, including a thrown ApiException.
			connection.disconnect();
		}
	}

	/**
	 * Uploads file with the form params (multipart/form-data, the file in the field "file") and
	 * returns whether the drive's reply is ok. A refused upload gives false; a cancelled one
	 * throws IOException.
	 */
	public boolean request(String uid, String url, Map params, File file, ResultParser parser)
			throws IOException, XmlPullParserException {
		// The head holds one part per form field, then the file part's headers. The file's bytes
		// are streamed between head and tail rather than held in memory.
		StringBuilder head = new StringBuilder();
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			// For example, the field path=/a/ adds "--", the boundary, CRLF, the line
			// Content-Disposition: form-data; name="path", a blank line, then /a/ and CRLF.
			head.append("--").append(BOUNDARY).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
			head.append(entry.getValue()).append("\r\n");
		}
		head.append("--").append(BOUNDARY).append("\r\n");
		head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n");
		head.append("Content-Type: application/octet-stream\r\n\r\n");
		byte[] headBytes = head.toString().getBytes("UTF-8");
		// The tail ends the file part with CRLF and closes the body with the boundary followed by
		// two dashes.
		byte[] tailBytes = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

		HttpURLConnection connection = open(uid, url);
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The exact body length is announced up front so the body streams without buffering,
			// and head, file and tail must add up to it exactly. For example, a 200-byte head, a
			// 1,000,000-byte file and a 40-byte tail give 1,000,240.
			connection.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
			OutputStream out = connection.getOutputStream();
			InputStream fileIn = new FileInputStream(file);
			try {
				out.write(headBytes);
				copy(fileIn, out);
				out.write(tailBytes);
			} finally {
				fileIn.close();
				out.close();
			}
			// Any status other than 200, 401 included, reports failure as false instead of
			// throwing ApiException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			try {
				// The parser passed here must yield a Boolean.
				return ((Boolean) parser.parse(in)).booleanValue();
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Saves the file at url into toSave and returns toSave. A cancelled download removes what
	 * it wrote and throws IOException.
	 */
	public File download(String uid, String url, File toSave) throws IOException {
		HttpURLConnection connection = open(uid, url);
		try {
			// There is no separate 401 check here; an error status surfaces as the IOException
			// from getInputStream.
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toSave);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
				// This is checked after both streams close, so the partial file left by a
				// cancelled copy can be removed.
				if (cancelled) {
					toSave.delete();
				}
			}
			return toSave;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Posts params and reads the reply as an image, e.g. a thumbnail; null when it is none.
	 */
	public Drawable fetchDrawable(String uid, String url, Map params) throws IOException {
		HttpURLConnection connection = post(uid, url, params);
		try {
			InputStream in = connection.getInputStream();
			try {
				// createFromStream returns null when the bytes do not decode as an image.
				return Drawable.createFromStream(in, "thumbnail");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Only the Wi-Fi network counts; a device on mobile data alone gives false.
	 */
	public boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * Stops the running download or upload between two blocks. Callers clear it before a new
	 * transfer.
	 */
	public void setCancelled(boolean value) {
		cancelled = value;
	}

	/**
	 * Resets the counters, so totalSize should cover every transfer until the next call. For
	 * example, two 50-byte files with totalSize 100 report 50 after the first and 100 after the
	 * second.
	 */
	public void setProgressHandler(Handler handler, long totalSize) {
		progressHandler = handler;
		totalBytes = totalSize;
		doneBytes = 0;
		lastPercent = 0;
	}

	private HttpURLConnection open(String uid, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The stored value is decoded from Base64, joined to the user name as user:password, and
		// encoded again, which is the basic auth format.
		String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(uid, "");
		String password = new String(Base64.decode(stored, Base64.NO_WRAP));
		String credentials = Base64.encodeToString((USER + ":" + password).getBytes(), Base64.NO_WRAP);
		connection.setRequestProperty("Authorization", "Basic " + credentials);
		return connection;
	}

	private HttpURLConnection post(String uid, String url, Map params) throws IOException {
		StringBuilder form = new StringBuilder();
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (form.length() > 0) {
				form.append('&');
			}
			// Keys and values must be Strings because of the casts. For example, {a: "x y"}
			// becomes a=x+y, since URLEncoder writes a space as a plus sign.
			form.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
			form.append('=');
			form.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection connection = open(uid, url);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The body is written and closed here. The caller reads the reply from the returned
		// connection and must disconnect it.
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		return connection;
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			// The flag is checked after each read, so a cancelled block is never written, and the
			// caller's finally blocks close the streams.
			if (cancelled) {
				throw new IOException("Transfer cancelled");
			}
			out.write(buffer, 0, len);
			doneBytes += len;
			// For example, 8192 bytes done of 40960 gives 20. Because a message goes out only when
			// this value rises, a sequence posts at most about 100 messages.
			int percent = (int) (100.0 * ((double) doneBytes / totalBytes));
			if (percent > lastPercent) {
				lastPercent = percent;
				if (progressHandler != null) {
					Message msg = progressHandler.obtainMessage();
					msg.arg1 = percent;
					progressHandler.sendMessage(msg);
				}
			}
		}
	}
}
