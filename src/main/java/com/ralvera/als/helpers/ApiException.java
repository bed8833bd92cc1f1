/*
 * A checked exception that request throws for a refused call, carrying the reason as its message.
 */
package com.ralvera.als.helpers;

/**
 * The drive refused a call: it asked for the password (HTTP 401), or its reply had a status
 * other than ok.
 */
public class ApiException extends Exception {

	public ApiException(String message) {
		super(message);
	}
}
