package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decodes swipes that the test encodes as square-wave pulse trains (half pulse 12, full pulse 24 samples). */
@RunWith(RobolectricTestRunner.class)
public class PulseDecoderTest {

    private static final short LEVEL = 8000;

    /** A frame of the second layout: 0x02, data length, data, 0x03, CRC-8 (poly 0x07) check byte. */
    public static byte[] frame(byte... data) {
        byte[] f = new byte[data.length + 4];
        f[0] = 0x02;
        f[1] = (byte) data.length;
        System.arraycopy(data, 0, f, 2, data.length);
        f[f.length - 2] = 0x03;
        int crc = 0;
        for (int i = 0; i < f.length - 1; i++) {
            crc ^= f[i] & 0xFF;
            for (int j = 0; j < 8; j++)
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** Widths of alternating pulses: 12 half pulses, a full sync pulse, the bits MSB first, an end pulse. */
    public static short[] encode(byte[] bytes) {
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < 12; i++) widths.add(12);
        widths.add(24);
        boolean bit = true;
        boolean afterFull = true;
        for (byte b : bytes) {
            for (int i = 7; i >= 0; i--) {
                boolean next = ((b >> i) & 1) == 1;
                if (next != bit) {
                    widths.add(24);
                    bit = next;
                    afterFull = true;
                } else if (afterFull) {
                    widths.add(12);
                    afterFull = false;
                } else {
                    widths.add(12);
                    widths.add(12);
                }
            }
        }
        widths.add(60);
        for (int i = 0; i < 30; i++) widths.add(12);
        int total = 0;
        for (int w : widths) total += w;
        short[] samples = new short[total + 400];
        int at = 0;
        short level = (short) -LEVEL;
        for (int w : widths) {
            Arrays.fill(samples, at, at + w, level);
            at += w;
            level = (short) -level;
        }
        return samples;
    }

    @Test
    public void decodesAValidFrameAndRejectsACorruptOne() {
        byte[] sent = frame((byte) '%', (byte) 'B', (byte) '4', (byte) '1', (byte) '1', (byte) '?');
        byte[] out = new byte[256];
        short[] samples = encode(sent);

        int n = PulseDecoder.decodeFrame(samples, samples.length, out);

        assertEquals(sent.length, n);
        assertArrayEquals(sent, Arrays.copyOf(out, n));

        byte[] corrupt = sent.clone();
        corrupt[3] ^= 0x10;
        short[] bad = encode(corrupt);
        assertEquals(0, PulseDecoder.decodeFrame(bad, bad.length, new byte[256]));
    }

    @Test
    public void findsTheSyncPulseAfterTheLeadIn() {
        short[] samples = encode(frame((byte) 1));
        // 12 half pulses of 12 samples lead in; the full sync pulse starts at sample 144.
        assertEquals(144, PulseDecoder.findSyncStart(samples, 0, samples.length));
    }
}
