/*
 * Queries a NextDrive device over HTTP. Both methods build an info command, send it with the uid
 * to the device's nextdrive.api URL through ApiClient and cast whatever the matching parser
 * returns. getNextDriveInfo asks for the nextdrive sub-command and yields a DeviceInfo, while
 * getStorageList asks for storage and yields a raw List.
 */
package com.ralvera.filecopy;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.xml.DeviceInfo;
import com.ralvera.als.xml.NextdriveInfoParser;
import com.ralvera.als.xml.StorageInfoParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides functions to communicate with the NextDrive device api.
 */
public class NextDriveApi {

    /**
     * Gets the NextDrive device information.
     */
    public DeviceInfo getNextDriveInfo(ApiClient client, String uid, String ip)
        throws ApiException, IOException, XmlPullParserException {
        // The uid goes in the same request position where FileOperations passes its token.
        HashMap params = new HashMap();
        params.put("command_type", "info");
        params.put("sub_command_type", "nextdrive");

        NextdriveInfoParser nextdriveInfoParser = new NextdriveInfoParser();
        String url = "http://(ip)/nextdrive.api".replace("(ip)", ip);
        return (DeviceInfo)client.request(uid, url, params, nextdriveInfoParser);
    }

    public List getStorageList(ApiClient client, String uid, String ip)
        throws ApiException, IOException, XmlPullParserException {

        HashMap params = new HashMap();
        params.put("command_type", "info");
        params.put("sub_command_type", "storage");

        StorageInfoParser storageInfoParser = new StorageInfoParser();
        String url = "http://(ip)/nextdrive.api".replace("(ip)", ip);

        // The element type is whatever StorageInfoParser produces, so callers must cast each
        // entry.
        return (List)client.request(uid, url, params, storageInfoParser);
    }
}
