/*
 * A ResultParser that fills one DeviceInfo from the name and version tags. It yields the object
 * only when ok is set; otherwise it yields null, which request turns into an ApiException.
 */
package com.ralvera.als.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads <result><status>ok</status><name>My drive</name><version>1.0</version></result>.
 * Yields a DeviceInfo.
 */
public class NextdriveInfoParser extends ResultParser {
	private DeviceInfo info = new DeviceInfo();

	@Override
	protected void readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		if (tag.equals("name")) {
			info.name = parser.nextText();
		} else if (tag.equals("version")) {
			info.version = parser.nextText();
		}
	}

	@Override
	protected Object result() {
		return ok ? info : null;
	}
}
