/*
 * ensureDirectory makes a local directory through FileUtil; createRemoteFolder asks the device's
 * API at the given IP to create a folder at a full path.
 */
package com.ralvera.filecopy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.xml.ResultParser;

public class RemoteFolderCreator {
	protected boolean ensureDirectory(File dest) {
		return FileUtil.makeDir(dest);
	}
	
	protected boolean createRemoteFolder(
			final ApiClient apiClient,
			final String uid,
			final String ip,
	        final String fullPath )
	        throws ApiException, IOException, XmlPullParserException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("command_type", "file");
		params.put("sub_command_type", "create");
		params.put("name", fullPath);
		// Time is sent in whole seconds, e.g. 12345678 ms becomes 12345.
		params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		
		ResultParser parser = new ResultParser();
		// The parser's result is cast to Boolean, so it must be a Boolean; a null result would
		// fail when unboxed.
		return (Boolean)apiClient.request(
		        uid,
		        "http://(ip)/nextdrive.api".replace("(ip)", ip),
		        params, parser);
	}
}
