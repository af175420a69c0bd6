/*
 * Calls the payment listing's onSearchSubmitted when a message with what equal to 1 arrives. Other
 * codes are ignored, and the weakly held activity, which must be an rmpayment_listing, is skipped
 * once collected.
 */
package com.talvero.rmappsuite.screens.payment.search;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.talvero.rmappsuite.rmpayment_listing;

import java.lang.ref.WeakReference;

public class PaymentHandler extends Handler {
    private final WeakReference<Activity> activityRef;

    public PaymentHandler(Activity parent) {
        activityRef = new WeakReference<>(parent);
    }

    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            Activity activity = activityRef.get();
            if (activity != null) {
                ((rmpayment_listing)activity).onSearchSubmitted();
            }
        }
    }
}
