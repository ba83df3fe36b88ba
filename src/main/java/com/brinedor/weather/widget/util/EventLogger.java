/*
 * Writes event messages to the Android log at info level under one tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class EventLogger {

    public static void log(String event) {
        Log.i("EventLogger", event);
    }
}
