/*
 * Stand-in for the audio-jack card reader library's engine, under the names that the first
 * commit's unnamed/* classes call. Receiver records the swipe, unnamed.RecordEventListener decodes
 * it with unnamed.PulseDecoder, PlugMonitor watches the jack and unnamed.TimeoutTask ends a wait.
 */
package com.audio.reader;

import android.content.Context;

import java.util.Timer;

import unnamed.PlugOutListener;
import unnamed.PulseDecoder;
import unnamed.RecordEventListener;
import unnamed.TimeoutTask;

public class Recorder {

    public interface Listener {
        void onRecorderEvent(Event event);
    }

    public enum Event {
        DEVICE_PLUGIN, DEVICE_PLUGOUT, BEGIN_RECEIVE, END_RECEIVE, BUF_OVERFLOW, RECORDER_ERROR,
        DECODE_OK, DECODE_ERROR, RECEIVE_ERROR, TIMER_OUT
    }

    /** How long a started recorder waits for a swipe. */
    private static final long SWIPE_TIMEOUT_MS = 30000;

    private final Listener listener;
    private final Receiver receiver;
    private final PlugMonitor plugMonitor;
    private final byte[] outputBuffer = new byte[2048];
    private volatile int decodeLength;
    private volatile boolean ready;
    private volatile boolean opened;
    private Timer timer;

    public Recorder(Context context, Listener listener) {
        this.listener = listener;
        receiver = new Receiver(new RecordEventListener(this));
        plugMonitor = new PlugMonitor(context, new PlugOutListener(this), this);
        ready = plugMonitor.pluggedIn;
    }

    public static Listener getListener(Recorder recorder) { return recorder.listener; }
    public static void setReady(Recorder recorder, boolean ready) { recorder.ready = ready; }
    public static boolean isReady(Recorder recorder) { return recorder.ready; }
    public static boolean isOpened(Recorder recorder) { return recorder.opened; }
    public static Receiver getReceiver(Recorder recorder) { return recorder.receiver; }
    public static byte[] getOutputBuffer(Recorder recorder) { return recorder.outputBuffer; }
    public static int getDecodeLength(Recorder recorder) { return recorder.decodeLength; }
    public static void setDecodeLength(Recorder recorder, int length) { recorder.decodeLength = length; }

    public void log(String msg) {
        PulseDecoder.logDebug(msg);
    }

    /** Starts recording and the swipe timer; false while no reader is plugged in. */
    public synchronized boolean start() {
        if (!ready) {
            return false;
        }
        if (!opened) {
            opened = true;
            timer = new Timer();
            timer.schedule(new TimeoutTask(this), SWIPE_TIMEOUT_MS);
            receiver.start();
        }
        return true;
    }

    public synchronized void stop() {
        if (opened) {
            opened = false;
            timer.cancel();
            receiver.stop();
        }
    }

    public void close() {
        stop();
        plugMonitor.close();
    }

    public int read(byte[] buf) {
        int length = decodeLength;
        System.arraycopy(outputBuffer, 0, buf, 0, length);
        return length;
    }

    void pluggedIn() {
        ready = true;
        listener.onRecorderEvent(Event.DEVICE_PLUGIN);
    }
}
