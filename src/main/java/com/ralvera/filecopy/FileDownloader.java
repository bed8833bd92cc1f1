/*
 * Downloads path from the device at ip over plain HTTP into toSave, using the session and uid for
 * the request.
 */
package com.ralvera.filecopy;

import java.io.File;
import java.io.IOException;

import com.ralvera.als.helpers.ApiClient;

public class FileDownloader {
	protected File downloadFile(ApiClient session, String uid, String ip, String path, File toSave) 
			throws IOException {
		
		String url = "http://(ip)".replace("(ip)", ip) + path;
		return session.download(uid, url, toSave);
	}
}
