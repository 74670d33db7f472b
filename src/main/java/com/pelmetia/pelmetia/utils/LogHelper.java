/*
 * Logging helpers: a tag from a class's simple name, and debug lines made by joining message parts
 * with no separator.
 */
package com.pelmetia.pelmetia.utils;

import android.util.Log;

public class LogHelper {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void d(String tag, Object... messages) {
        StringBuilder sb = new StringBuilder();
        for (Object message : messages) {
            sb.append(message);
        }
        Log.d(tag, sb.toString());
    }
}
