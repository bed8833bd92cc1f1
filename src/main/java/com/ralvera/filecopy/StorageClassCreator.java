/*
 * Parcelable creator for StorageClass: createFromParcel builds an instance through the constructor
 * that takes parcelToken and the parcel, and newArray allocates a typed array.
 */
package com.ralvera.filecopy;

import android.os.Parcel;
import android.os.Parcelable;

class StorageClassCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel p) {
		return createStorageClass(p);
	}

	public StorageClass createStorageClass(Parcel p) {
		return new StorageClass(StorageClass.parcelToken, p);
	}

	@Override
	public Object[] newArray(int size) {
		return newStorageClassArray(size);
	}

	public StorageClass[] newStorageClassArray(int size) {
		return new StorageClass[size];
	}
}
