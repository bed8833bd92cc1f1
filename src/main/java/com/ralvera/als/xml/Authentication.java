/*
 * A plain holder that AuthenticationParser fills in from the drive's reply.
 */
package com.ralvera.als.xml;

/**
 * The drive's security chip identity: its uid and certificate (ODC), in hex.
 */
public class Authentication {
	public String uid;
	public String certificate;
}
