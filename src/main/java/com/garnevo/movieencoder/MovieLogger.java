package com.garnevo.movieencoder;

import android.util.Log;

/**
 * The encoders' log, written only while Plugin.setLogging has enabled it.
 */
final class MovieLogger {

    /**
     * Volatile, so a change made on another thread is seen by the next log call.
     */
    static volatile boolean enabled;

    private MovieLogger() {
    }

    static void log(String tag, String format, Object... args) {
        if (enabled) {
            Log.d(tag, String.format(format, args));
        }
    }
}
