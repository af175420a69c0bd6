// Stand-in for Google Cloud Messaging's GcmPubSub: there is no push service to tell of a topic.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    /** Messages reach the app only as intents delivered to its listener service, so nothing is sent. */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
    }
}
