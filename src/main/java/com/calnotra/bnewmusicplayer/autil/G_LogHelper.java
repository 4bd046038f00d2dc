/*
 * Builds log tags from class names and writes debug or error lines from message parts.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.util.Log;

/**
 * Log helpers; the message parts are joined into one line.
 */
public class G_LogHelper {
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        // Cuts tags to 23 characters, the tag length limit older Android versions enforce.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void e(String tag, Object... messages) {
        Log.e(tag, join(messages));
    }

    private static String join(Object... messages) {
        StringBuilder sb = new StringBuilder();
        // A null part prints as null through append. A null varargs array gives an empty message.
        if (messages != null) {
            for (Object m : messages) {
                sb.append(m);
            }
        }
        return sb.toString();
    }
}
