package com.talvero.rmappsuite;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The last card read by the swipe reader. A track frame is 0x60 followed by the card's tracks in
 * ASCII with their sentinels, ended by a zero byte or the buffer's end: track 1
 * "%B<number>^<name>^<YYMM>...?" and track 2 ";<number>=<YYMM>...?".
 */
public class CardReaderData {
    public static String cardNumber;
    public static String expiryMonth;
    public static String expiryYear;

    private static final Pattern TRACK = Pattern.compile(
            "%B(\\d{1,19})\\^[^^?]*\\^(\\d\\d)(\\d\\d)[^?]*\\?|;(\\d{1,19})=(\\d\\d)(\\d\\d)[^?]*\\?");

    /**
     * Reads the first whole track after the 0x60 at buf[inx[0]] and leaves inx[0] just after it.
     * Returns false, keeping the last card, when the frame holds none.
     */
    public static boolean parseTrack(byte[] buf, int[] inx, String readerModel) {
        int start = inx[0] + 1;
        int end = start;
        while (end < buf.length && 0 != buf[end]) {
            end++;
        }
        Matcher track = TRACK.matcher(new String(buf, start, end - start, StandardCharsets.US_ASCII));
        if (!track.find()) {
            return false;
        }
        // Track 1 fills groups 1-3, track 2 groups 4-6; the expiry is YYMM.
        int first = null != track.group(1) ? 1 : 4;
        cardNumber = track.group(first);
        expiryYear = track.group(first + 1);
        expiryMonth = track.group(first + 2);
        inx[0] = start + track.end();
        return true;
    }
}
