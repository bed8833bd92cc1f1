/*
 * A ResultParser that builds a FileEntry list. Each file tag appends a new entry, and the tags
 * after it fill that entry until the next file tag.
 */
package com.ralvera.als.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a folder listing: <result><status>ok</status><file><name>a.jpg</name>
 * <directory>false</directory><size>1024</size><date>1500000000</date><url>/files/a.jpg</url></file>...</result>.
 * Yields a List of FileEntry.
 */
public class DirListParser extends ResultParser {
	private List entries = new ArrayList();
	private FileEntry entry;

	@Override
	protected void readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		if (tag.equals("file")) {
			entry = new FileEntry();
			// Entries are added when they open, so the list keeps the reply's order.
			entries.add(entry);
		} else if (tag.equals("name")) {
			entry.name = parser.nextText();
		} else if (tag.equals("directory")) {
			// Any text other than exactly "true" marks a file; for example, "TRUE" or "1" both do.
			entry.directory = parser.nextText().equals("true");
		} else if (tag.equals("size")) {
			entry.size = parser.nextText();
		} else if (tag.equals("date")) {
			entry.date = parser.nextText();
		} else if (tag.equals("url")) {
			entry.url = parser.nextText();
		}
	}

	@Override
	protected Object result() {
		// A listing with status ok and no file tags gives an empty list, not null.
		return ok ? entries : null;
	}
}
