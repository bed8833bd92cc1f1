package com.ralvera.filecopy;

import java.util.List;

public class AppConstants {
    protected static String host;
    protected static String user;
    protected static String password;
    protected static String token;
    protected static String serial;
    protected static String challengeKey;
    protected static List<StorageClass> deviceList;
    protected static List<StorageClass> entryList;

    protected static int currentRequest = -1;
    protected static int deviceSlot = -1;
}
