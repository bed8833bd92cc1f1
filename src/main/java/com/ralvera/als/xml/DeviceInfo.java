/*
 * A plain holder that NextdriveInfoParser fills in from the drive's reply.
 */
package com.ralvera.als.xml;

/**
 * The drive's own information: its name and firmware version.
 */
public class DeviceInfo {
	public String name;
	public String version;
}
