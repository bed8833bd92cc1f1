/*
 * Snapshot of one StorageFragment listing: a copy of its items, its scroll position as first
 * visible index and top offset, and its path.
 */
package com.ralvera.filecopy;

import java.util.List;

public class NavigationEntry {
    final StorageFragment owner;
    protected List items;
    protected int[] scrollPosition;
    protected String path;

    NavigationEntry(final StorageFragment owner, final List items, final int[] scrollPosition,final String path) {
        this.owner = owner;
        this.items = items;
        this.scrollPosition = scrollPosition;
        this.path = path;
    }
    
}
