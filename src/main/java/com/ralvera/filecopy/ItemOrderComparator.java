package com.ralvera.filecopy;

import java.util.Comparator;

public class ItemOrderComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		// Both arguments must be StorageClass instances, or the cast throws ClassCastException.
		return compareItems((StorageClass) lhs, (StorageClass) rhs);
	}

	// Folders (type 2) come first, then items are ordered by name ignoring case
	public int compareItems(StorageClass lhs, StorageClass rhs) {
		int result;
		if (lhs.type == 2 &&
				rhs.type != 2) {
			result = -1;
		}else if (lhs.type != 2 &&
				rhs.type == 2) {
			result = 1;
		} else {
			// Items of the same kind are ordered by id with case ignored, so "a" and "A" compare
			// equal and keep their order in a stable sort.
			result = lhs.id.compareToIgnoreCase(rhs.id);
		}
		return result;
	}
}
