package com.ralvera.filecopy;

import java.util.List;

/**
 * Callback interface for notifying the result of the various file operations.
 */
public interface FileOperationListener {
    void onResult(int code, String description, String currentPath, String nextPath, List entries);

    void onDismiss();
}
