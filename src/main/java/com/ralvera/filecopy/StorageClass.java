/*
 * Describes one entry of a storage listing (its kind, identifier, texts, path, lock flags and
 * times) and passes it between Android components as a Parcelable, writing and reading its fields
 * in one fixed order.
 */
package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StorageClass implements Parcelable {

	public int			type;
	public String		id;
	public String		description;
	public String		path;
	public Drawable		icon;
	public boolean		locked;
	public List<StorageClass>	items;
	public long			created;

	public long			displayName;
	public String 		label;
	public int			lockState;

	static final Object parcelToken = new Object();
	/**
	 * Android finds this public static field by name when it rebuilds an instance from a parcel.
	 */
	public static final Parcelable.Creator CREATOR = new StorageClassCreator();

	public StorageClass() {
		this.type			= -1;
		this.id 			= "";
		this.description	= "";
		this.path			= "";
		this.icon			= null;
		this.locked			= false;
		this.created 		= -1;
		this.displayName 	= -1;
		this.label			= "";
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them; icon and items are never
	 * written, so they stay null here.
	 */
	StorageClass(Object token, Parcel in) {
		this.type			= in.readInt();
		this.id				= in.readString();
		this.description	= in.readString();
		this.path			= in.readString();
		this.locked			= in.readInt() != 0;
		this.created		= in.readLong();
		this.displayName	= in.readLong();
		this.label			= in.readString();
		this.lockState		= in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeString(id);
		out.writeString(description);
		out.writeString(path);
		out.writeInt(locked ? 1 : 0);
		out.writeLong(created);
		out.writeLong(displayName);
		out.writeString(label);
		out.writeInt(lockState);
	}

}
