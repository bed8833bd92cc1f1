/*
 * Plain holder whose package-visible fields callers set directly, with no constructor or
 * behaviour.
 */
package com.ralvera.filecopy;

/** A page of MainActivity: the storage's type and the title shown for it. */
class Tab {
	int type;
	String title;
}
