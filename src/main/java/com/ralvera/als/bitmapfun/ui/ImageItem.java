/*
 * Carries one image's name, URL, phone path, size, locality flag and cache path across an intent
 * as a Parcelable. writeToParcel and the private Parcel constructor must handle the fields in the
 * same order and with the same types, so adding a field means changing both.
 */
package com.ralvera.als.bitmapfun.ui;

import android.os.Parcel;
import android.os.Parcelable;

/** One image handed to ImageDetailActivity: where it lives and where a fetched copy is kept. */
public class ImageItem implements Parcelable {

	public String	name;
	public String	url;
	public String	path;
	public long		size;
	public boolean	isLocal;
	public String	cachePath;

	public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {

		@Override
		public ImageItem createFromParcel(Parcel in) {
			return new ImageItem(in);
		}

		@Override
		public ImageItem[] newArray(int size) {
			return new ImageItem[size];
		}
	};

	public ImageItem() {
	}

	private ImageItem(Parcel in) {
		this.name		= in.readString();
		this.url		= in.readString();
		this.path		= in.readString();
		this.size		= in.readLong();
		// The boolean travels as an int, 1 for true and 0 for false.
		this.isLocal	= in.readInt() != 0;
		this.cachePath	= in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(url);
		out.writeString(path);
		out.writeLong(size);
		out.writeInt(isLocal ? 1 : 0);
		out.writeString(cachePath);
	}
}
