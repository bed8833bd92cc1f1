/*
 * Talks to the drive over ApiClient: getWifiConfig reads the client setup through WifiCommands,
 * and the save methods send two system commands in a row, each answered with a plain status reply
 * that ResultParser reads.
 */
package com.ralvera.filecopy;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.xml.ResultParser;
import com.ralvera.als.xml.WifiConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the drive's Wi-Fi client configuration, and saves the drive's name and password.
 */
public class DeviceInfoService {

    /**
     * Gets the network the drive's Wi-Fi client is set to join; its ssid is null when none is set.
     */
    public WifiConfig getWifiConfig(ApiClient client, String uid, String ip)
        throws ApiException, IOException, XmlPullParserException {
        List configs = (new WifiCommands()).getWifiConfig(client, uid, ip);
        // Only the first config is used; an empty list gives a WifiConfig whose fields are all
        // null.
        return configs.isEmpty() ? new WifiConfig() : (WifiConfig) configs.get(0);
    }

    /**
     * Saves the name and leaves the drive without a password.
     */
    public boolean saveName(ApiClient client, String uid, String ip, String name)
        throws ApiException, IOException, XmlPullParserException {
        return saveWithPassword(client, uid, ip, name, "");
    }

    /**
     * Saves the name, then the password (an empty one leaves the drive open).
     */
    public boolean saveWithPassword(ApiClient client, String uid, String ip, String name, String password)
        throws ApiException, IOException, XmlPullParserException {
        // The address replaces the (ip) placeholder, so the request goes to the API path on that
        // drive.
        String url = "http://(ip)/nextdrive.api".replace("(ip)", ip);

        HashMap params = new HashMap();
        params.put("command_type", "system");
        params.put("sub_command_type", "set_name");
        params.put("name", name);
        // ResultParser yields a Boolean; if the name is refused, the password command is never
        // sent and false is returned.
        if (!((Boolean) client.request(uid, url, params, new ResultParser())).booleanValue()) {
            return false;
        }

        // A fresh map, so the name parameter is not sent again with the password.
        params = new HashMap();
        params.put("command_type", "system");
        params.put("sub_command_type", "set_password");
        params.put("password", password);
        return ((Boolean) client.request(uid, url, params, new ResultParser())).booleanValue();
    }
}
