/*
 * A plain holder pairing a storage root path with the label shown for it; describe returns that
 * label.
 */
package com.ralvera.als.helpers;

/**
 * One storage root of the phone: its path and the description the system gives it.
 */
public class StorageVolume {
	public String path;
	private String description;

	public StorageVolume(String path, String description) {
		this.path = path;
		this.description = description;
	}

	public String describe() {
		return description;
	}
}
