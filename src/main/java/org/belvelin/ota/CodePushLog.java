package org.belvelin.ota;

import android.util.Log;

/** The library's log, written through android.util.Log. */
public class CodePushLog {
    public static final String TAG = "CodePush";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
