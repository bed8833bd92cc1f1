/*
 * Asks a drive for the contents of one folder by sending a file list command with the folder path
 * to the drive's API endpoint and parsing the XML reply into a list.
 */
package com.ralvera.filecopy;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.xml.DirListParser;

public class NextDriveFileListing {

	public List listFiles(ApiClient client,String uid,String host,String fullPath) throws ApiException, IOException, XmlPullParserException {
		String url = "http://(ip)/nextdrive.api";
		// The host goes into the URL verbatim in place of the (ip) placeholder, with no encoding.
		url = url.replace("(ip)", host);

		Map parameters = new HashMap();
		parameters.put("command_type","file");
		parameters.put("sub_command_type","list");
		parameters.put("name",fullPath);
		DirListParser parser = new DirListParser();
		// The uid travels with the request to the client, and whatever DirListParser produces is
		// returned cast to List.
		return (List) client.request(uid, url, parameters, parser);
	}

}
