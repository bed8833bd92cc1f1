/*
 * Stand-in for the web server of a NextDrive Wi-Fi drive (a device, which can't be had here).
 * It answers the app's API calls, POSTs of form fields to /nextdrive.api, with XML replies of the
 * form <result><status>ok</status>...</result> (or <status>error</status><message>..</message>),
 * and serves the files of a folder of this machine under /files/. When a password is set, every
 * request must carry it as HTTP basic auth for the user "userid", else it gets HTTP 401.
 * Its name, password and Wi-Fi settings are only kept (in a properties file when one is given);
 * the networks it "sees" are those named in that file as network.N=ssid,capabilities.
 * DriveStandIn starts it. Commands (command_type/sub_command_type):
 *   file/list name -> <file><name/><directory/><size/><date/><url/></file>...
 *   file/create name time, file/rename source destination, file/remove name,
 *   file/upload name time + the file field (multipart) -> status only
 *   file/get_exif_thumbnail name -> a JPEG, or an error reply
 *   info/storage -> <storage><free_space/></storage>; info/nextdrive -> <name/><version/>
 *   system/set_name name, system/set_password password (empty: none) -> status only
 *   wifi/get_status -> <state/><ssid/><bssid/>; wifi/get_config -> <config><ssid/><security/><bssid/></config>
 *   wifi/set_config ssid security passphrase bssid, wifi/enable_network, wifi/disable_network,
 *   wifi/do_scan, wifi/apply_config -> status only
 *   wifi/get_scan_result -> <network><bssid/><ssid/><capabilities/></network>...
 *   optiga/get_odc slot -> <uid/><certificate/>; optiga/get_challenge_response slot challenge
 *   -> <mac_response/><z_response/> (zero bytes, which never verify)
 */
package nextdrive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

class DriveServer implements HttpHandler {
	static final int THUMBNAIL_SIZE = 160;

	final File root;
	final File settingsFile;
	final Properties settings = new Properties();
	String name;
	String password;
	String wifiState = "DISCONNECTED";

	DriveServer(File root, String password, String name, File settingsFile) throws IOException {
		this.root = root.getCanonicalFile();
		this.password = password == null ? "" : password;
		this.name = name;
		this.settingsFile = settingsFile;
		if (settingsFile != null && settingsFile.exists()) {
			InputStream in = new FileInputStream(settingsFile);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
			this.name = settings.getProperty("name", this.name);
			this.password = settings.getProperty("password", this.password);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorized(exchange)) {
				drain(exchange.getRequestBody());
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"nextdrive\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/nextdrive.api") && exchange.getRequestMethod().equals("POST")) {
				api(exchange);
			} else if (path.startsWith("/files/") && exchange.getRequestMethod().equals("GET")) {
				sendFile(exchange, path.substring("/files".length()));
			} else {
				drain(exchange.getRequestBody());
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (IOException e) {
			// e.g. a client that stopped an upload half way
			System.err.println("nextdrive stand-in: " + e);
		} finally {
			exchange.close();
		}
	}

	private boolean authorized(HttpExchange exchange) throws IOException {
		String expected;
		synchronized (this) {
			if (password.length() == 0) {
				return true;
			}
			expected = "Basic " + Base64.getEncoder().encodeToString(("userid:" + password).getBytes("UTF-8"));
		}
		return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
	}

	// ---- the API

	private void api(HttpExchange exchange) throws IOException {
		Map<String, String> form;
		File upload = null;
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			File[] uploaded = new File[1];
			form = readMultipart(exchange.getRequestBody(), type.substring(type.indexOf("boundary=") + "boundary=".length()), uploaded);
			upload = uploaded[0];
		} else {
			form = readForm(exchange.getRequestBody());
		}
		try {
			String command = form.get("command_type") + "/" + form.get("sub_command_type");
			if (command.equals("file/get_exif_thumbnail")) {
				sendThumbnail(exchange, form.get("name"));
			} else {
				sendXml(exchange, command(command, form, upload));
			}
		} finally {
			if (upload != null) {
				upload.delete();
			}
		}
	}

	/** Carries out one command and returns the reply. */
	private String command(String command, Map<String, String> form, File upload) throws IOException {
		if (command.equals("file/list")) {
			return list(form.get("name"));
		} else if (command.equals("file/create")) {
			File dir = file(form.get("name"));
			if (dir == null || !dir.mkdir()) {
				return error("cannot create " + form.get("name"));
			}
			setTime(dir, form.get("time"));
			return ok("");
		} else if (command.equals("file/rename")) {
			File source = file(form.get("source"));
			File destination = file(form.get("destination"));
			if (source == null || destination == null || !source.exists() || destination.exists()
					|| !source.renameTo(destination)) {
				return error("cannot rename " + form.get("source"));
			}
			return ok("");
		} else if (command.equals("file/remove")) {
			File target = file(form.get("name"));
			if (target == null || target.equals(root) || !target.exists() || !delete(target)) {
				return error("cannot remove " + form.get("name"));
			}
			return ok("");
		} else if (command.equals("file/upload")) {
			File target = file(form.get("name"));
			if (target == null || upload == null || target.isDirectory()) {
				return error("cannot upload " + form.get("name"));
			}
			Files.move(upload.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			setTime(target, form.get("time"));
			return ok("");
		} else if (command.equals("info/storage")) {
			return ok("<storage><free_space>" + root.getUsableSpace() + "</free_space></storage>");
		} else if (command.equals("info/nextdrive")) {
			synchronized (this) {
				return ok(element("name", name) + element("version", "1.0"));
			}
		} else if (command.equals("system/set_name")) {
			synchronized (this) {
				name = form.get("name");
				settings.setProperty("name", name);
				saveSettings();
			}
			return ok("");
		} else if (command.equals("system/set_password")) {
			synchronized (this) {
				password = form.get("password") == null ? "" : form.get("password");
				settings.setProperty("password", password);
				saveSettings();
			}
			return ok("");
		} else if (command.startsWith("wifi/")) {
			synchronized (this) {
				return wifi(command.substring("wifi/".length()), form);
			}
		} else if (command.equals("optiga/get_odc")) {
			// Bytes that no chip library will verify.
			return ok(element("uid", zeros(27)) + element("certificate", zeros(64)));
		} else if (command.equals("optiga/get_challenge_response")) {
			return ok(element("mac_response", zeros(32)) + element("z_response", zeros(32)));
		}
		return error("unknown command " + command);
	}

	private String wifi(String command, Map<String, String> form) throws IOException {
		String ssid = settings.getProperty("wifi.ssid");
		if (command.equals("get_config")) {
			if (ssid == null) {
				return ok("");
			}
			return ok("<config>" + element("ssid", ssid) + element("security", settings.getProperty("wifi.security", "none"))
					+ element("bssid", settings.getProperty("wifi.bssid", "")) + "</config>");
		} else if (command.equals("set_config")) {
			settings.setProperty("wifi.ssid", form.get("ssid"));
			settings.setProperty("wifi.security", form.get("security"));
			settings.setProperty("wifi.passphrase", form.get("passphrase") == null ? "" : form.get("passphrase"));
			settings.setProperty("wifi.bssid", form.get("bssid") == null ? "" : form.get("bssid"));
			return ok("");
		} else if (command.equals("enable_network") || command.equals("apply_config")) {
			if (ssid == null) {
				return error("no network set");
			}
			wifiState = "COMPLETED";
			return ok("");
		} else if (command.equals("disable_network")) {
			wifiState = "DISCONNECTED";
			return ok("");
		} else if (command.equals("do_scan")) {
			return ok("");
		} else if (command.equals("get_scan_result")) {
			StringBuilder networks = new StringBuilder();
			for (int n = 1; settings.getProperty("network." + n) != null; n++) {
				String[] network = settings.getProperty("network." + n).split(",", 2);
				networks.append("<network>").append(element("bssid", bssid(n))).append(element("ssid", network[0]))
						.append(element("capabilities", network.length > 1 ? network[1] : "")).append("</network>");
			}
			return ok(networks.toString());
		} else if (command.equals("get_status")) {
			if (wifiState.equals("COMPLETED")) {
				return ok(element("state", wifiState) + element("ssid", ssid) + element("bssid", settings.getProperty("wifi.bssid", "")));
			}
			return ok(element("state", wifiState));
		}
		return error("unknown command wifi/" + command);
	}

	private String list(String path) throws IOException {
		File dir = file(path);
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return error("no folder " + path);
		}
		String base = path.endsWith("/") ? path : path + "/";
		StringBuilder entries = new StringBuilder();
		for (File child : children) {
			entries.append("<file>");
			entries.append(element("name", child.getName()));
			entries.append(element("directory", String.valueOf(child.isDirectory())));
			entries.append(element("size", String.valueOf(child.isDirectory() ? 0 : child.length())));
			entries.append(element("date", String.valueOf(child.lastModified() / 1000)));
			entries.append(element("url", "/files" + encodePath(base + child.getName())));
			entries.append("</file>");
		}
		return ok(entries.toString());
	}

	private void sendThumbnail(HttpExchange exchange, String path) throws IOException {
		File file = file(path);
		BufferedImage image = file == null || !file.isFile() ? null : ImageIO.read(file);
		if (image == null) {
			sendXml(exchange, error("no picture " + path));
			return;
		}
		double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumbnail.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "jpg", bytes);
		exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
	}

	private void sendFile(HttpExchange exchange, String path) throws IOException {
		File file = file(path);
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = exchange.getResponseBody();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
	}

	// ---- helpers

	/** The file of a drive path such as /a/b.jpg, or null when it lies outside the folder. */
	private File file(String path) throws IOException {
		if (path == null) {
			return null;
		}
		File file = new File(root, path).getCanonicalFile();
		if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
			return null;
		}
		return file;
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	private static void setTime(File file, String seconds) {
		if (seconds != null) {
			file.setLastModified(Long.parseLong(seconds) * 1000L);
		}
	}

	private void saveSettings() throws IOException {
		if (settingsFile != null) {
			OutputStream out = new FileOutputStream(settingsFile);
			try {
				settings.store(out, "NextDrive stand-in settings");
			} finally {
				out.close();
			}
		}
	}

	private static String bssid(int n) {
		return String.format("02:00:00:00:%02x:%02x", (n >> 8) & 0xff, n & 0xff);
	}

	private static String zeros(int bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			hex.append("00");
		}
		return hex.toString();
	}

	private static String encodePath(String path) throws IOException {
		StringBuilder encoded = new StringBuilder();
		for (String segment : path.split("/")) {
			if (segment.length() > 0) {
				encoded.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
			}
		}
		return encoded.toString();
	}

	private static String ok(String content) {
		return "<result><status>ok</status>" + content + "</result>";
	}

	private static String error(String message) {
		return "<result><status>error</status>" + element("message", message) + "</result>";
	}

	private static String element(String tag, String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + escaped + "</" + tag + ">";
	}

	private static void sendXml(HttpExchange exchange, String xml) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static void drain(InputStream in) throws IOException {
		byte[] buffer = new byte[8192];
		while (in.read(buffer) != -1) {
		}
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/**
	 * Reads a multipart/form-data body: the text fields into the returned map, a file field into
	 * a temporary file given back in uploaded[0] (null when the body ends early).
	 */
	private static Map<String, String> readMultipart(InputStream body, String boundary, File[] uploaded) throws IOException {
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		InputStream in = new SequenceInputStream(new ByteArrayInputStream("\r\n".getBytes("ISO-8859-1")),
				new BufferedInputStream(body));
		Map<String, String> form = new HashMap<String, String>();
		readPart(in, delimiter, null);
		while (true) {
			String after = readLine(in);
			if (after == null || after.startsWith("--")) {
				break;
			}
			String fieldName = null;
			boolean isFile = false;
			String header;
			while ((header = readLine(in)) != null && header.length() > 0) {
				if (header.toLowerCase().startsWith("content-disposition:")) {
					for (String attribute : header.split(";")) {
						attribute = attribute.trim();
						if (attribute.startsWith("name=")) {
							fieldName = attribute.substring(6, attribute.length() - 1);
						} else if (attribute.startsWith("filename=")) {
							isFile = true;
						}
					}
				}
			}
			if (isFile) {
				File temp = File.createTempFile("nextdrive-upload", null);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
				boolean complete = false;
				try {
					complete = readPart(in, delimiter, out);
				} finally {
					out.close();
					if (!complete) {
						temp.delete();
					}
				}
				if (!complete) {
					break;
				}
				uploaded[0] = temp;
			} else {
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				if (!readPart(in, delimiter, value)) {
					break;
				}
				form.put(fieldName, value.toString("UTF-8"));
			}
		}
		drain(in);
		return form;
	}

	/**
	 * Copies the bytes before the next delimiter into out (null: drops them). False when the
	 * body ends first. The delimiter starts with its only CR, so a failed match restarts cleanly.
	 */
	private static boolean readPart(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
		int matched = 0;
		int b;
		while ((b = in.read()) != -1) {
			if (b == (delimiter[matched] & 0xff)) {
				matched++;
				if (matched == delimiter.length) {
					return true;
				}
				continue;
			}
			if (matched > 0) {
				if (out != null) {
					out.write(delimiter, 0, matched);
				}
				matched = 0;
				if (b == (delimiter[0] & 0xff)) {
					matched = 1;
					continue;
				}
			}
			if (out != null) {
				out.write(b);
			}
		}
		return false;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				byte[] bytes = line.toByteArray();
				int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
				return new String(bytes, 0, length, "UTF-8");
			}
			line.write(b);
		}
		return null;
	}
}
