/*
 * Plain holder that WifiConfigListParser creates once per config element.
 */
package com.ralvera.als.xml;

/**
 * A network the drive is set to join: ssid, security (none, wep or wpapsk) and bssid.
 */
public class WifiConfig {
	public String ssid;
	public String security;
	public String bssid;
}
