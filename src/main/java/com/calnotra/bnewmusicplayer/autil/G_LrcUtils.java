/*
 * Formats millisecond durations as clock text using any SimpleDateFormat pattern.
 */
package com.calnotra.bnewmusicplayer.autil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class G_LrcUtils {

    /**
     * Formats a duration in milliseconds, e.g. ("mm:ss", 83000) gives "01:23".
     */
    public static String formatTime(String pattern, long milliseconds) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // UTC keeps the device's zone offset out of the result, so 0 ms formats as 00:00 even
        // where the offset isn't a whole number of hours.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(milliseconds));
    }
}
