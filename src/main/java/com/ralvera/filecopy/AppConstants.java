/*
 * Static fields shared across the app that hold a source and a destination endpoint: uid, ip,
 * directory, item list and type.
 */
package com.ralvera.filecopy;

import java.util.List;

public class AppConstants {
    protected static String sourceUid;
    protected static String sourceIp;
    protected static String sourceDir;
    protected static String destUid;
    protected static String destIp;
    protected static String destDir;
    protected static List<StorageClass> sourceItems;
    protected static List<StorageClass> destItems;

    /**
     * Both types start at -1 until code assigns them.
     */
    protected static int sourceType = -1;
    protected static int destType = -1;
}
