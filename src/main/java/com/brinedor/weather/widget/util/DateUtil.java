/*
 * Formats a Unix time in seconds as a short weekday name in the default locale and time zone.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * 星期的简称，dt为秒
     */
    public static String formatWeekday(long dt) {
        // Multiplying by 1000 turns seconds into the milliseconds Date expects.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
