package app.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts the text values read from the server, the database and the views: numbers and flags
 * (bad or missing input gives 0 / false) and dates. Dates are stored as "yyyy/MM/dd HH:mm:ss",
 * shown as "MM/dd/yyyy" or "MM/dd/yyyy hh:mm a"; text that fits no known pattern is returned unchanged.
 */
public class DateFormatter {
    public static final String STORED = "yyyy/MM/dd HH:mm:ss";
    public static final String DISPLAY_DATE = "MM/dd/yyyy";
    public static final String DISPLAY_DATETIME = "MM/dd/yyyy hh:mm a";
    private static final String[] KNOWN = {STORED, "yyyy/MM/dd", "MM/dd/yyyy hh:mm:ss a", DISPLAY_DATETIME, DISPLAY_DATE};

    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? 0 : toInt(String.valueOf(value));
    }

    public static int toInt(boolean value) {
        return value ? 1 : 0;
    }

    public static int format(Object value) {
        return toInt(value);
    }

    public static int parseInt(Object value) {
        return toInt(value);
    }

    public static int parseRecordId(Object value) {
        return toInt(value);
    }

    public static int parseVersion(Object value) {
        return toInt(value);
    }

    public static int boolToInt(boolean value) {
        return toInt(value);
    }

    public static int booleanToInt(boolean value) {
        return toInt(value);
    }

    public static boolean toBoolean(int value) {
        return value == 1;
    }

    public static boolean intToBool(int value) {
        return toBoolean(value);
    }

    public static boolean intToBoolean(int value) {
        return toBoolean(value);
    }

    /** "1", "true" and "yes" (any case) are true. */
    public static boolean toBoolean(String value) {
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("yes"));
    }

    public static double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static double parseDouble(String value) {
        return toDouble(value);
    }

    /** value read whole with pattern; null if it does not fit. */
    private static Date parseWith(String value, String pattern) {
        if (value == null || pattern == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = sdf.parse(value.trim(), pos);
        return pos.getIndex() == value.trim().length() ? date : null;
    }

    /** The first known pattern value fits, or null. */
    public static String detectDateFormat(String value) {
        for (String p : KNOWN) {
            if (parseWith(value, p) != null) {
                return p;
            }
        }
        return null;
    }

    private static Date toDate(String value, String pattern) {
        Date date = parseWith(value, pattern);
        return date != null ? date : parseWith(value, detectDateFormat(value));
    }

    /** value in any known pattern, written in pattern. */
    public static String formatDate(Object value, Object pattern) {
        String text = value == null ? null : String.valueOf(value);
        Date date = toDate(text, null);
        return date == null ? text : new SimpleDateFormat(String.valueOf(pattern), Locale.US).format(date);
    }

    public static String formatDate(String value) {
        return formatDate(value, DISPLAY_DATE);
    }

    public static String formatDateTime(String value) {
        return formatDate(value, DISPLAY_DATETIME);
    }

    public static String formatDateTime(String value, String pattern) {
        return formatDate(value, pattern);
    }

    /** value written in inPattern (or any known pattern), in the stored form. */
    public static String parseDate(String value, String inPattern) {
        Date date = toDate(value, inPattern);
        return date == null ? value : new SimpleDateFormat(STORED, Locale.US).format(date);
    }

    public static String parseDateTime(String value, String inPattern) {
        return parseDate(value, inPattern);
    }

    public static String formatDateString(String value, String pattern) {
        Date date = toDate(value, pattern);
        return date == null ? value : new SimpleDateFormat(DISPLAY_DATE, Locale.US).format(date);
    }

    /** Dates sent to the server. */
    public static String formatOpenDate(String value) {
        return formatDate(value, "MM/dd/yyyy hh:mm:ss a");
    }

    public static String formatDueDate(String value) {
        return formatDate(value, DISPLAY_DATE);
    }
}
