/*
 * Walks an XML reply once with a pull parser, reading status and message itself and handing every
 * other start tag to readTag. Subclasses collect their elements in readTag and decide in result
 * what parse returns, so the same loop serves every kind of reply.
 */
package com.ralvera.als.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a reply of the drive's API. Every reply has the form
 * <result><status>ok</status>...</result>, or <result><status>error</status><message>why</message></result>.
 * This parser yields Boolean: whether the status is ok. The parsers that extend it read the
 * elements beside the status, and yield their value, or null when the status is not ok.
 */
public class ResultParser {
	/**
	 * Stays false unless a status element reads exactly ok, so a reply without a status counts as
	 * failed.
	 */
	protected boolean ok;
	public String message;

	public Object parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals("status")) {
					ok = parser.nextText().equals("ok");
				} else if (tag.equals("message")) {
					message = parser.nextText();
				} else {
					// Also called for the result root element and any unknown element, so
					// subclasses must ignore names they do not use.
					readTag(parser, tag);
				}
			}
			event = parser.next();
		}
		return result();
	}

	protected void readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
	}

	protected Object result() {
		return Boolean.valueOf(ok);
	}
}
