/*
 * Gathers one StorageInfo per storage element of a reply, and returns the list only when the
 * status read ok.
 */
package com.ralvera.als.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads <result><status>ok</status><storage><free_space>123</free_space></storage>...</result>.
 * Yields a List of StorageInfo.
 */
public class StorageInfoParser extends ResultParser {
	private List storages = new ArrayList();
	private StorageInfo storage;

	@Override
	protected void readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		if (tag.equals("storage")) {
			storage = new StorageInfo();
			storages.add(storage);
		} else if (tag.equals("free_space")) {
			storage.freeSpace = parser.nextText();
		}
	}

	@Override
	protected Object result() {
		return ok ? storages : null;
	}
}
