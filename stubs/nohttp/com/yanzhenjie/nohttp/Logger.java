// Stand-in for the NoHttp library, which the registries do not serve: a small working replacement
// with only the members this SDK calls. See stubs/ in README.md.
package com.yanzhenjie.nohttp;

import android.util.Log;

public class Logger {

    private static final String TAG = "NoHttp";
    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void debug(String message) {
        if (sDebug) {
            Log.d(TAG, message);
        }
    }
}
