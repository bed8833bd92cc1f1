/*
 * Sends a local file to a device at the given IP address as a file upload command, passing the
 * arguments, the file and a result parser to the API client and returning the client's boolean
 * result.
 */
package com.ralvera.filecopy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.xml.ResultParser;

public class FileUploader {

   protected boolean uploadFile(ApiClient api, String uid, String ip, File sourceFile, String destPath) throws IOException, XmlPullParserException {
      
      // create file
      Map<String,String> args = new HashMap<String,String>();
      args.put("command_type", "file");
      args.put("sub_command_type", "upload");
      args.put("name", destPath);
      // Seconds since the epoch, because integer division drops the milliseconds: 12999 ms gives
      // "12".
      args.put("time", String.valueOf(System.currentTimeMillis() / 1000));      

      ResultParser parser = new ResultParser();
      String url = "http://(ip)/nextdrive.api";
         url = url.replace("(ip)", ip);

      // The upload goes to the URL with the IP address filled in.
      return api.request(uid, url, args, sourceFile, parser);
   }

}
