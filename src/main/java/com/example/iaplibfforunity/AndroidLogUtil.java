package com.example.iaplibfforunity;

import android.util.Log;

/**
 * Writes the plug-in's log lines to the Android log under one tag.
 */
public class AndroidLogUtil {
    private static final String TAG = "IAPLibForUnity";

    public static void Log(String message) {
        Log.d(TAG, message);
    }
}
