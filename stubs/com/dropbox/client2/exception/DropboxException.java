/*
 * Stand-in for the Dropbox SDK, working on a local folder: the one error its calls throw.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}
}
