/*
 * Stand-in for the audio-jack card reader library's receiver: records 16-bit mono PCM from the
 * microphone input on its own thread and hands each burst of signal (a swipe) to its listener.
 */
package com.audio.reader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public class Receiver {

    public interface Listener {
        void onRecordEvent(State state);
    }

    public enum State {
        BEGIN_RECEIVE, BUF_OVERFLOW, RECODER_START_ERROR, RECEIVE_OK
    }

    private static final int SAMPLE_RATE = 44100;
    /** A block whose samples all stay within this level is silence. */
    private static final int SIGNAL_LEVEL = 1000;
    /** A swipe longer than this overflows. */
    private static final int MAX_SAMPLES = 5 * SAMPLE_RATE;

    private final Listener listener;
    private Thread thread;
    private volatile short[] samples;
    public volatile int sampleCount;

    public Receiver(Listener listener) {
        this.listener = listener;
    }

    /** Records on a new thread, once the previous one has let go of the microphone. */
    public synchronized void start() {
        final Thread previous = thread;
        thread = new Thread("Receiver") {
            @Override
            public void run() {
                try {
                    if (null != previous) {
                        previous.join();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                receive();
            }
        };
        thread.start();
    }

    public synchronized void stop() {
        if (null != thread) {
            thread.interrupt();
        }
    }

    /** The last swipe's samples, sampleCount of them; null before the first. */
    public short[] takeSamples() {
        return samples;
    }

    private void receive() {
        int blockBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * blockBytes);
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            // Reported below: the state is not RECORDING.
        }
        if (AudioRecord.RECORDSTATE_RECORDING != record.getRecordingState()) {
            record.release();
            listener.onRecordEvent(State.RECODER_START_ERROR);
            return;
        }
        short[] block = new short[blockBytes / 2];
        short[] swipe = new short[MAX_SAMPLES];
        int count = 0;
        while (!Thread.currentThread().isInterrupted()) {
            int n = record.read(block, 0, block.length);
            if (n <= 0) {
                break;
            }
            boolean signal = false;
            for (int i = 0; i < n && !signal; i++) {
                signal = block[i] > SIGNAL_LEVEL || block[i] < -SIGNAL_LEVEL;
            }
            if (0 == count) {
                if (!signal) {
                    continue;
                }
                listener.onRecordEvent(State.BEGIN_RECEIVE);
            }
            if (count + n > swipe.length) {
                count = 0;
                listener.onRecordEvent(State.BUF_OVERFLOW);
                continue;
            }
            System.arraycopy(block, 0, swipe, count, n);
            count += n;
            // The first silent block ends the swipe and stays in it as its tail.
            if (!signal) {
                sampleCount = count;
                samples = Arrays.copyOf(swipe, count);
                count = 0;
                listener.onRecordEvent(State.RECEIVE_OK);
            }
        }
        record.stop();
        record.release();
    }
}
