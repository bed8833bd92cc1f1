/*
 * Asks a device's API endpoint to remove a file. It sends command type "file", sub-command
 * "remove" and the path as "name" through the session. It returns the Boolean that ResultParser
 * yields.
 */
package com.ralvera.filecopy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.xml.ResultParser;
import org.xmlpull.v1.XmlPullParserException;

public class RemoteDeleter {
	protected boolean deleteRemote(ApiClient session, String uid, String ip, String path) 
			throws ApiException, IOException, XmlPullParserException {
		
		Map<String, String> contents = new HashMap<String, String>();
		contents.put("command_type", "file");
		contents.put("sub_command_type", "remove");
		contents.put("name", path);
		
		ResultParser parser = new ResultParser();
		// ip replaces the (ip) placeholder, so it forms the host part of the endpoint URL.
		String url = "http://(ip)/nextdrive.api".replace("(ip)", ip);
		Boolean result = (Boolean) session.request(uid, url, contents, parser);
		// The parser's result is cast to Boolean and unboxed.
		return result.booleanValue();
	}
}
