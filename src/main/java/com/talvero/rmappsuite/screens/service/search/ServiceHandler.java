/*
 * Calls applySearch on the service listing for messages whose what is 1 and ignores all others.
 * Holding the activity weakly lets it be collected while messages are queued, and such messages
 * are then dropped.
 */
package com.talvero.rmappsuite.screens.service.search;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.talvero.rmappsuite.rmservice_listing;

import java.lang.ref.WeakReference;

public class ServiceHandler extends Handler {
    private final WeakReference<Activity> activityRef;

    public ServiceHandler(Activity parent) {
        activityRef = new WeakReference<>(parent);
    }

    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            Activity activity = activityRef.get();
            if (activity != null) {
                ((rmservice_listing)activity).applySearch();
            }
        }
    }
}
