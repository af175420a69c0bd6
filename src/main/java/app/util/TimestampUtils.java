/*
 * Builds a timestamp string from the local calendar's year, month, day, hour, minute, second and
 * millisecond.
 */
package app.util;

import java.util.Calendar;

public class TimestampUtils {
    public static String currentTimestamp() {
        Calendar c = Calendar.getInstance();
        // Each field is appended as plain decimal with no padding, so the length varies; the month
        // is shifted from Calendar's zero-based value.
        return Integer.valueOf(c.get(Calendar.YEAR)).toString() +
                Integer.valueOf(c.get(Calendar.MONTH) + 1).toString() +
                Integer.valueOf(c.get(Calendar.DAY_OF_MONTH)).toString() +
                Integer.valueOf(c.get(Calendar.HOUR_OF_DAY)).toString() +
                Integer.valueOf(c.get(Calendar.MINUTE)).toString() +
                Integer.valueOf(c.get(Calendar.SECOND)).toString() +
                Integer.valueOf(c.get(Calendar.MILLISECOND)).toString();
    }
}
