/*
 * Stand-in for the audio-jack card reader library's plug watcher: follows the headset jack through
 * the ACTION_HEADSET_PLUG broadcast and tells the recorder when the reader goes in or out.
 */
package com.audio.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PlugMonitor extends BroadcastReceiver {

    public interface Listener {
        void onDevicePlugOut();
    }

    private final Context context;
    private final Listener listener;
    private final Recorder recorder;
    /** The jack's state when the monitor started, from the sticky broadcast. */
    final boolean pluggedIn;

    PlugMonitor(Context context, Listener listener, Recorder recorder) {
        this.context = context;
        this.listener = listener;
        this.recorder = recorder;
        Intent last = context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        pluggedIn = null != last && 1 == last.getIntExtra("state", 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        if (1 == intent.getIntExtra("state", 0)) {
            recorder.pluggedIn();
        } else {
            listener.onDevicePlugOut();
        }
    }

    void close() {
        context.unregisterReceiver(this);
    }
}
