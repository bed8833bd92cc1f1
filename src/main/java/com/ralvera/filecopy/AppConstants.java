package com.ralvera.filecopy;

import java.util.List;

public class AppConstants {
    protected static String host;
    protected static String user;
    protected static String password;
    protected static String token;
    protected static String serial;
    protected static String challengeKey;
    protected static List deviceList;
    protected static List entryList;

    protected static int currentRequest = -1;
    protected static int deviceSlot = -1;
}
