/*
 * Collects one ScanResult per network element of a scan reply and fills its fields from the
 * elements that follow it. The list is never cleared, so each parser instance should read a single
 * reply.
 */
package com.ralvera.als.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads <result><status>ok</status><network><bssid>02:00:00:00:00:01</bssid><ssid>home</ssid>
 * <capabilities>[WPA2-PSK-CCMP]</capabilities></network>...</result>. Yields a List of ScanResult.
 */
public class ScanResultParser extends ResultParser {
	private List networks = new ArrayList();
	private ScanResult network;

	@Override
	protected void readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		// The field tags below are written to the latest network, so they must come after a
		// network start tag.
		if (tag.equals("network")) {
			network = new ScanResult();
			networks.add(network);
		} else if (tag.equals("bssid")) {
			network.bssid = parser.nextText();
		} else if (tag.equals("ssid")) {
			network.ssid = parser.nextText();
		} else if (tag.equals("capabilities")) {
			network.capabilities = parser.nextText();
		}
	}

	@Override
	protected Object result() {
		return ok ? networks : null;
	}
}
