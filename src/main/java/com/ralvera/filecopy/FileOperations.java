/*
 * Renames files either on the local file system, by delegating to FileUtil, or on the device, by
 * posting a rename command to its nextdrive.api endpoint.
 */
package com.ralvera.filecopy;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.xml.ResultParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles various file operations through Next Drive Api.
 */
public class FileOperations {

    protected boolean renameLocalFile(File src, File dst) {
        return FileUtil.renameFile(src, dst);
    }

    protected boolean renameFile(ApiClient client, String token, String ip, String source, String destination)
        throws ApiException, IOException, XmlPullParserException {
        // The request is a file/rename command that carries the source and destination paths.
        HashMap params = new HashMap();
        params.put("command_type", "file");
        params.put("sub_command_type", "rename");
        params.put("source", source);
        params.put("destination", destination);
        ResultParser resultParser = new ResultParser();
        // The device address replaces the "(ip)" placeholder to form the endpoint URL.
        String url = "http://(ip)/nextdrive.api".replace("(ip)", ip);

        // The token goes to the client with the params and ResultParser, and the client's result
        // is cast to Boolean.
        return (Boolean)client.request(token, url, params, resultParser);
    }
}
