package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.b.a.a_2;
import com.talvero.rmappsuite.CardReaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Swipes fed to the reader through the audio source, as PulseDecoderTest encodes them. */
@RunWith(RobolectricTestRunner.class)
public class SwipeReaderTest {

    private final BlockingQueue<a_2.b_2> events = new LinkedBlockingQueue<>();
    private a_2 reader;

    /** A track frame: 0x60 and the tracks' text, in the reader's wrapper. */
    public static short[] swipe(String tracks) {
        byte[] data = ((char) 0x60 + tracks).getBytes();
        return PulseDecoderTest.encode(PulseDecoderTest.frame(data));
    }

    /** Plays the swipes one after the other, with silence between and after. */
    public static void play(short[]... swipes) {
        List<Short> all = new ArrayList<>();
        for (short[] s : swipes) {
            for (short v : s) all.add(v);
            for (int i = 0; i < 30000; i++) all.add((short) 0);
        }
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    data[offset + i] = at[0] < all.size() ? all.get(at[0]++) : 0;
                return size;
            }
        });
    }

    private a_2.b_2 next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Before
    public void plugIn() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        reader = new a_2(context);
        reader.a(new a_2.a_3() {
            @Override
            public void a(a_2.b_2 event) {
                events.add(event);
            }
        });
    }

    @After
    public void close() {
        reader.b();
    }

    @Test
    public void malformedFrameOrTrackGivesNoCard() throws Exception {
        short[] good = swipe(";5500000000000004=2901?");
        short[] corrupt = good.clone();
        for (int i = 400; i < 420; i++) corrupt[i] = (short) -corrupt[i];
        play(corrupt, swipe(";5500000000000004=2901"));
        assertTrue(reader.a(false));

        assertEquals(a_2.b_2.BEGIN_RECEIVE, next());
        assertEquals(a_2.b_2.END_RECEIVE, next());
        assertEquals(a_2.b_2.RECEIVE_ERROR, next());
        assertEquals(a_2.b_2.BEGIN_RECEIVE, next());
        assertEquals(a_2.b_2.END_RECEIVE, next());
        assertEquals(a_2.b_2.DECODE_OK, next());
        byte[] buf = new byte[1024];
        reader.a(buf);
        assertFalse(CardReaderData.parseTrack(buf, new int[1], "MS62x"));
    }
}
