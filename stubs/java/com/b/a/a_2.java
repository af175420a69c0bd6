/*
 * Stand-in for the audio-jack card reader library's public class, under the obfuscated name that
 * rmpayment_detail calls. It wraps the engine com.audio.reader.Recorder and passes its events on.
 */
package com.b.a;

import android.content.Context;

import com.audio.reader.Recorder;

import unnamed.PulseDecoder;

public class a_2 {

    /** Receives the reader's events, on the reader's threads. */
    public interface a_3 {
        void a(b_2 event);
    }

    public enum b_2 {
        DEVICE_PLUGIN, DEVICE_PLUGOUT, BEGIN_RECEIVE, END_RECEIVE, BUF_OVERFLOW, RECORDER_ERROR,
        DECODE_OK, DECODE_ERROR, RECEIVE_ERROR, TIMER_OUT
    }

    private final Recorder recorder;
    private volatile a_3 listener;

    public a_2(Context context) {
        // The engine's listener stays set; events are dropped here while the app has none.
        recorder = new Recorder(context, new Recorder.Listener() {
            @Override
            public void onRecorderEvent(Recorder.Event event) {
                a_3 l = listener;
                if (null != l) {
                    l.a(b_2.valueOf(event.name()));
                }
            }
        });
    }

    public static void a(String tag, boolean debug) {
        PulseDecoder.setDebug(tag, debug);
    }

    public void a(a_3 listener) {
        this.listener = listener;
    }

    /** Starts listening for a swipe; false when no reader is plugged in. */
    public boolean a(boolean armed) {
        return recorder.start();
    }

    /** Stops listening. */
    public void a() {
        recorder.stop();
    }

    /** Stops listening and lets go of the headset jack. */
    public void b() {
        recorder.close();
    }

    /** Copies the last decoded frame into buf and returns its length. */
    public int a(byte[] buf) {
        return recorder.read(buf);
    }
}
