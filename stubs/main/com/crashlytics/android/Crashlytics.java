package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter, which no registry serves: log lines go to
 * android.util.Log with the same priority and tag instead of to a reporting service (a null
 * message as "null", which Log refuses).
 */
public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }
}
