/*
 * Builds one WifiConfig per config element of a reply and fills it from the ssid, security and
 * bssid elements after it; the list is returned only when the status read ok.
 */
package com.ralvera.als.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads <result><status>ok</status><config><ssid>home</ssid><security>wpapsk</security>
 * <bssid>02:00:00:00:00:01</bssid></config>...</result>. Yields a List of WifiConfig.
 */
public class WifiConfigListParser extends ResultParser {
	private List configs = new ArrayList();
	private WifiConfig config;

	@Override
	protected void readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		if (tag.equals("config")) {
			config = new WifiConfig();
			configs.add(config);
		} else if (tag.equals("ssid")) {
			config.ssid = parser.nextText();
		} else if (tag.equals("security")) {
			config.security = parser.nextText();
		} else if (tag.equals("bssid")) {
			config.bssid = parser.nextText();
		}
	}

	@Override
	protected Object result() {
		return ok ? configs : null;
	}
}
