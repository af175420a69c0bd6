package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateFormatterTest {

    @Test
    public void badNumbersAndFlagsGiveZero() {
        assertEquals(0, DateFormatter.toInt("abc"));
        assertEquals(0, DateFormatter.toInt((String) null));
        assertEquals(42, DateFormatter.toInt(" 42 "));
        assertEquals(0.0, DateFormatter.toDouble(""), 0.0);
        assertTrue(DateFormatter.toBoolean("True"));
        assertFalse(DateFormatter.toBoolean("false"));
    }

    @Test
    public void datesFromPickerAndServerAreStoredAndShown() {
        // The picker gives "M/d/yyyy h:mm am|pm"; the server "MM/dd/yyyy hh:mm:ss a".
        assertEquals("2024/03/07 22:05:00", DateFormatter.parseDateTime("3/7/2024 10:05 pm", "MM/dd/yyyy hh:mm a"));
        assertEquals("2024/03/07 22:05:00", DateFormatter.parseDate("03/07/2024 10:05:00 PM", "MM/dd/yyyy hh:mm a"));
        assertEquals("03/07/2024 10:05 PM", DateFormatter.formatDateTime("2024/03/07 22:05:00"));
        assertEquals("03/07/2024", DateFormatter.formatDate("2024/03/07"));
        assertEquals("<Unassigned>", DateFormatter.formatDate("<Unassigned>"));
    }
}
