/*
 * Input filter that caps how many characters may follow one '.' or ',' decimal separator.
 * Returning null keeps the typed text and returning an empty string drops it, and only edits made
 * while a separator already remains in the text are checked.
 */
package com.talvero.rmappsuite;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalDigitsInputFilter implements InputFilter {

    private final int decimalPlaces;

    public DecimalDigitsInputFilter(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String result = null;
        // Check if dest string contains a '.' or ','
        int dotPos = -1;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            // A separator inside the range being replaced does not count, since the edit removes
            // it.
            if ((c == '.' || c == ',') && (i < dstart || i >= dend)) {
                dotPos = i;
                break;
            }
        }
        if (dotPos >= 0) {
            // Reject a second '.' or ','
            String typed = source.subSequence(start, end).toString();
            // A typed separator is dropped whenever one already remains, even if the typed text
            // also holds digits.
            if(typed.contains(".") || typed.contains(",")){
                result="";
            } else if(dend > dotPos) {
                // Adding the new character after '.' or ','
                int len_after = len - dotPos - 1 - (dend - dstart) + (end - start);
                // Only edits ending after the separator get here; len_after is the current count
                // after it, minus replaced characters, plus inserted ones. With decimalPlaces 2
                // and dest "12.34", typing "5" at the end gives 5 - 2 - 1 - 0 + 1 = 3, so it is
                // rejected.
                if (len_after > decimalPlaces) {
                    result="";

                }
            }
        }

        // Text with no separator yet, and edits ending at or before the separator, pass through
        // unchanged.
        return result;
    }


}
