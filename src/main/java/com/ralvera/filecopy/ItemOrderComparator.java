package com.ralvera.filecopy;

import java.util.Comparator;

public class ItemOrderComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		// Both arguments must be StorageClass instances, or the cast throws ClassCastException.
		return compareItems((StorageClass) lhs, (StorageClass) rhs);
	}

	// Folders (type 2) come first, then items are ordered by name ignoring case
	public int compareItems(StorageClass arg0, StorageClass arg1) {
		int result;
		if (arg0.type == 2 &&
				arg1.type != 2) {
			result = -1;
		}else if (arg0.type != 2 &&
				arg1.type == 2) {
			result = 1;
		} else {
			// Items of the same kind are ordered by id with case ignored, so "a" and "A" compare
			// equal and keep their order in a stable sort.
			result = arg0.id.compareToIgnoreCase(arg1.id);
		}
		return result;
	}
}
