/*
 * A plain holder that DirListParser fills per file tag; CopyUtil parses its size and date as
 * longs.
 */
package com.ralvera.als.xml;

/**
 * One entry of a folder listing on the drive. size and date (seconds since the epoch) are the
 * drive's text; url is the entry's path on the drive's web server.
 */
public class FileEntry {
	public String name;
	public boolean directory;
	public String size;
	public String date;
	public String url;
}
