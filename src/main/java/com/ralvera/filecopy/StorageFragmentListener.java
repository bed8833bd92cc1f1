/*
 * Lets ActionModeCallback tell the fragment's listener when action mode starts or ends.
 */
package com.ralvera.filecopy;

public interface StorageFragmentListener {
    public void setActionModeActive(final boolean state);
}
