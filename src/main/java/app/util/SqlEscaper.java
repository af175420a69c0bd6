/*
 * Turns values into SQL literals by quoting and escaping them. A null string becomes an empty
 * quoted string, numbers become quoted text such as '5', and bytes become a hex blob literal.
 */
package app.util;

import android.database.DatabaseUtils;

public class SqlEscaper {
    public static String escapeString(String input){
        return input != null ? DatabaseUtils.sqlEscapeString(input) : "''";
    }

    public static String escapeInt(int input){
        String escaped = DatabaseUtils.sqlEscapeString(String.valueOf(input));
        return escaped;
    }

    public static String escapeDouble(double input){
        String escaped = DatabaseUtils.sqlEscapeString(String.valueOf(input));
        return escaped;
    }

    /**
     * Bytes become a blob literal, e.g. X'FFD8'.
     */
    public static String escapeBytes(byte[] input){
        // Null becomes the unquoted SQL keyword null; an empty array gives X''.
        if (input == null) {
            return "null";
        }
        StringBuilder escaped = new StringBuilder("X'");
        for (byte b : input) {
            // Byte formatting is unsigned, so -1 prints as FF.
            escaped.append(String.format("%02X", b));
        }
        return escaped.append("'").toString();
    }
}
