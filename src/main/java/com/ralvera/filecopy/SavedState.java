package com.ralvera.filecopy;

import java.util.List;

public class SavedState {
    final FileListFragment owner;
    protected List items;
    protected int[] scrollPosition;
    protected String path;

    SavedState(final FileListFragment owner, final List items, final int[] scrollPosition,final String path) {
        this.owner = owner;
        this.items = items;
        this.scrollPosition = scrollPosition;
        this.path = path;
    }
    
}
