/*
 * Calls the combo search screen's filterItems when a message with what equal to 1 arrives; other
 * messages are ignored. The activity is held weakly, so a queued message does not keep a closed
 * screen alive, and the message is dropped once the activity is gone.
 */
package com.talvero.rmappsuite.screens.combo;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.talvero.rmappsuite.system_combo_search;

import java.lang.ref.WeakReference;

public class SearchHandler extends Handler {
    private final WeakReference<Activity> activityRef;

    public SearchHandler(Activity parent) {
        activityRef = new WeakReference<>(parent);
    }

    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            Activity activity = activityRef.get();
            if (activity != null) {
                ((system_combo_search)activity).filterItems();
            }
        }
    }
}
