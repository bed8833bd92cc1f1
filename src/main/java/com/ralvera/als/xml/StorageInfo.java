/*
 * Plain holder that StorageInfoParser creates once per storage element.
 */
package com.ralvera.als.xml;

/**
 * One storage of the drive; freeSpace is the free bytes as the drive's text.
 */
public class StorageInfo {
	public String freeSpace;
}
