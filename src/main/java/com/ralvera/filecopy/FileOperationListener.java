/*
 * Callback contract in which onResult delivers an action code with uid, ip, path and entry list,
 * and onDismiss reports closing.
 */
package com.ralvera.filecopy;

import java.util.List;

/**
 * Callback interface for notifying the result of the various file operations.
 */
public interface FileOperationListener {
    void onResult(int action, String uid, String ip, String path, List entries);

    void onDismiss();
}
