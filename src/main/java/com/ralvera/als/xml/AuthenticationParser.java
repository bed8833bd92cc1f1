/*
 * A ResultParser that fills one Authentication from the uid and certificate tags and ignores every
 * other tag.
 */
package com.ralvera.als.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads <result><status>ok</status><uid>hex</uid><certificate>hex</certificate></result>.
 * Yields an Authentication.
 */
public class AuthenticationParser extends ResultParser {
	private Authentication authentication = new Authentication();

	@Override
	protected void readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		if (tag.equals("uid")) {
			authentication.uid = parser.nextText();
		} else if (tag.equals("certificate")) {
			authentication.certificate = parser.nextText();
		}
	}

	@Override
	protected Object result() {
		// The object is returned only when the inherited ok flag is set. Otherwise the result is
		// null, which request turns into an ApiException.
		return ok ? authentication : null;
	}
}
