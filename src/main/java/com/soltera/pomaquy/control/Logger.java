/*
 * Provides static wrappers over android.util.Log, with the caller giving the tag; one static flag,
 * shared by every caller, controls the quiet levels.
 */
package com.soltera.pomaquy.control;

import android.util.Log;

/**
 * Static logging facade over android.util.Log. Debug and plain log lines are written only while
 * the debug switch is on; info and error lines always are.
 */
public class Logger {

    /**
     * On from class load, so debug output flows until a caller calls setDebug(false).
     */
    private static boolean debug = true;

    private Logger() {}

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        if (debug) {
            // Plain log lines go out at verbose level.
            Log.v(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
