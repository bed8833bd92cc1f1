package com.ralvera.als.helpers;

/**
 * One storage root of the phone: its path and the description the system gives it.
 */
public class StorageVolume {
	public String name;
	private String description;

	public StorageVolume(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String describe() {
		return description;
	}
}
