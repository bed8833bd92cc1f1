/*
 * Fills a single WifiStatus from the state, ssid and bssid elements of a reply; a repeated element
 * overwrites the earlier value, and null is returned unless the status read ok.
 */
package com.ralvera.als.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads <result><status>ok</status><state>COMPLETED</state><ssid>home</ssid><bssid>02:00:00:00:00:01</bssid></result>.
 * Yields a WifiStatus.
 */
public class WifiStatusParser extends ResultParser {
	/**
	 * Created up front, so the object exists even when some field is missing from the reply.
	 */
	private WifiStatus status = new WifiStatus();

	@Override
	protected void readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		if (tag.equals("state")) {
			status.state = parser.nextText();
		} else if (tag.equals("ssid")) {
			status.ssid = parser.nextText();
		} else if (tag.equals("bssid")) {
			status.bssid = parser.nextText();
		}
	}

	@Override
	protected Object result() {
		return ok ? status : null;
	}
}
