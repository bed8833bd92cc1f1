/*
 * Plain holder that ScanResultParser creates once per network element and then fills.
 */
package com.ralvera.als.xml;

/**
 * A network the drive sees: bssid, ssid and capabilities (e.g. [WPA2-PSK-CCMP]).
 */
public class ScanResult {
	public String bssid;
	public String ssid;
	public String capabilities;
}
