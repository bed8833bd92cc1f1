/*
 * Plain holder that WifiStatusParser fills from one status reply.
 */
package com.ralvera.als.xml;

/**
 * The drive's Wi-Fi client state: state is e.g. COMPLETED when it is connected to ssid / bssid.
 */
public class WifiStatus {
	public String state;
	public String ssid;
	public String bssid;
}
