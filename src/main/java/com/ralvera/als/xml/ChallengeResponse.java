/*
 * A plain holder that ChallengeResponseParser fills in from the drive's reply.
 */
package com.ralvera.als.xml;

/**
 * The security chip's answer to a challenge, in hex.
 */
public class ChallengeResponse {
	public String macResponse;
	public String zResponse;
}
