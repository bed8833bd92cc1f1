/*
 * A ResultParser that fills one ChallengeResponse from the mac_response and z_response tags and
 * ignores every other tag.
 */
package com.ralvera.als.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads <result><status>ok</status><mac_response>hex</mac_response><z_response>hex</z_response></result>.
 * Yields a ChallengeResponse.
 */
public class ChallengeResponseParser extends ResultParser {
	private ChallengeResponse response = new ChallengeResponse();

	@Override
	protected void readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		if (tag.equals("mac_response")) {
			response.macResponse = parser.nextText();
		} else if (tag.equals("z_response")) {
			response.zResponse = parser.nextText();
		}
	}

	@Override
	protected Object result() {
		// The object is returned only when the inherited ok flag is set. Otherwise the result is
		// null, which request turns into an ApiException.
		return ok ? response : null;
	}
}
