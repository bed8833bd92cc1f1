/*
 * Sends wifi commands to a device's HTTP API and returns the parsed results. Each method fills a
 * map with command_type "wifi" and a sub_command_type, picks an XML parser for the expected
 * response, and puts host in place of the "(ip)" placeholder in the endpoint URL. It then hands
 * uid, url, params and parser to ApiClient.request and casts the result to List, Boolean or
 * WifiStatus. The class holds no state, and failures from the client or the parser reach the
 * caller as ApiException, IOException or XmlPullParserException.
 */
package com.ralvera.filecopy;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.xml.ResultParser;
import com.ralvera.als.xml.ScanResultParser;
import com.ralvera.als.xml.WifiConfigListParser;
import com.ralvera.als.xml.WifiStatus;
import com.ralvera.als.xml.WifiStatusParser;

public class WifiCommands {
    
    
  /**
   * Returns the list that WifiConfigListParser builds for the "sta" target; the element type is
   * decided by that parser.
   */
  public List getWifiConfig(final ApiClient apiClient, final String uid, final String host)throws ApiException, IOException, XmlPullParserException {
      
      Map params = new HashMap();
      params.put("command_type", "wifi");
      params.put("sub_command_type", "get_config");
      params.put("target", "sta");
      
      WifiConfigListParser parser = new WifiConfigListParser();
      String url = "http://(ip)/nextdrive.api";
      // host replaces the placeholder exactly as given, with no encoding or checking.
      url = url.replace("(ip)", host);       
      // The cast relies on the parser returning a List; any other type would raise
      // ClassCastException.
      return (List) apiClient.request(uid, url, params, parser);
      
  }
                

  public boolean setWifiConfig(final ApiClient apiClient, final String uid, final String host, final String ssid, final String security, final String passphrase, final String bssid) throws ApiException, IOException, XmlPullParserException {
      
      Map params = new HashMap();
      params.put("command_type", "wifi");
      params.put("sub_command_type", "set_config");
      params.put("target", "sta");
      params.put("ssid", ssid);
      params.put("security", security);
      // passphrase is sent only when security is not "none"; security must be non-null, because
      // equals is called on it.
      if (!security.equals("none")) params.put("passphrase", passphrase);
      // bssid is always put, even when it is null; HashMap accepts null values.
      params.put("bssid", bssid);
      
      ResultParser parser = new ResultParser();
      String url = "http://(ip)/nextdrive.api";
      url = url.replace("(ip)", host);       
      // The parsed result is unboxed to boolean, so the parser must return a non-null Boolean.
      return (Boolean) apiClient.request(uid, url, params, parser);
      
  }
  
  public boolean enableNetwork(final ApiClient apiClient, final String uid, final String host)throws ApiException, IOException, XmlPullParserException {
      
      Map params = new HashMap();
      params.put("command_type", "wifi");
      params.put("sub_command_type", "enable_network");
      // enableNetwork and disableNetwork both address network id "0" on the "sta" target; they
      // differ only in sub_command_type.
      params.put("id", "0");
      params.put("target", "sta");
      
      ResultParser parser = new ResultParser();
      String url = "http://(ip)/nextdrive.api";
      url = url.replace("(ip)", host);       
      return (Boolean) apiClient.request(uid, url, params, parser);
      
  }
  
  public boolean disableNetwork(final ApiClient apiClient, final String uid, final String host)throws ApiException, IOException, XmlPullParserException {
      
      Map params = new HashMap();
      params.put("command_type", "wifi");
      params.put("sub_command_type", "disable_network");
      params.put("id", "0");
      params.put("target", "sta");
      
      ResultParser parser = new ResultParser();
      String url = "http://(ip)/nextdrive.api";
      url = url.replace("(ip)", host);       
      return (Boolean) apiClient.request(uid, url, params, parser);
      
  }
  
  public boolean startScan(final ApiClient apiClient, final String uid, final String host)throws ApiException, IOException, XmlPullParserException {
      
      // startScan, getScanResults, applyConfig and getWifiStatus send only the command pair, with
      // no target parameter.
      Map params = new HashMap();
      params.put("command_type", "wifi");
      params.put("sub_command_type", "do_scan");
      
      ResultParser parser = new ResultParser();
      String url = "http://(ip)/nextdrive.api";
      url = url.replace("(ip)", host);       
      return (Boolean) apiClient.request(uid, url, params, parser);
      
  }
  /**
   * Results come from ScanResultParser in a separate request; this method does not start a scan or
   * wait for the one requested by startScan.
   */
  public List getScanResults(final ApiClient apiClient, final String uid, final String host)throws ApiException, IOException, XmlPullParserException {
      
      Map params = new HashMap();
      params.put("command_type", "wifi");
      params.put("sub_command_type", "get_scan_result");
      
      ScanResultParser parser = new ScanResultParser();
      String url = "http://(ip)/nextdrive.api";
      url = url.replace("(ip)", host);       
      return (List) apiClient.request(uid, url, params, parser);
      
  }
  public boolean applyConfig(final ApiClient apiClient, final String uid, final String host)throws ApiException, IOException, XmlPullParserException {
      
      Map params = new HashMap();
      params.put("command_type", "wifi");
      params.put("sub_command_type", "apply_config");
      
      ResultParser parser = new ResultParser();
      String url = "http://(ip)/nextdrive.api";
      url = url.replace("(ip)", host);       
      return (Boolean) apiClient.request(uid, url, params, parser);
      
  }
  /**
   * Returns whatever WifiStatusParser builds, cast to WifiStatus.
   */
  public WifiStatus getWifiStatus(final ApiClient apiClient, final String uid, final String host)throws ApiException, IOException, XmlPullParserException {
      
      Map params = new HashMap();
      params.put("command_type", "wifi");
      params.put("sub_command_type", "get_status");      
      
      WifiStatusParser parser = new WifiStatusParser();
      String url = "http://(ip)/nextdrive.api";
      url = url.replace("(ip)", host);       
      return (WifiStatus) apiClient.request(uid, url, params, parser);
      
  }
}
