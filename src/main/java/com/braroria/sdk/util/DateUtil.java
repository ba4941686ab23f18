/*
 * Formats the current date in GMT, so the day changes at the same moment on every device whatever
 * its time zone; ClickCount compares it to reset its daily count.
 */
package com.braroria.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    private DateUtil() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * @return today's date in GMT, e.g. 2026-12-13
     */
    public static String getCurrentGMTDateString() {
        // A new formatter on each call, since SimpleDateFormat is not safe to share between
        // threads; Locale.US keeps ASCII digits.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
