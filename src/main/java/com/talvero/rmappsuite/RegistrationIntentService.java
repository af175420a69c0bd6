/*
 * Fetches a GCM registration token, subscribes it to topics and registers it through
 * DeviceRegistration, then broadcasts "registrationComplete" locally. onHandleIntent runs these
 * steps in order. The success flag in SharedPreferences makes later runs skip straight to the
 * broadcast.
 */
package com.talvero.rmappsuite;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    /**
     * Each entry is subscribed as "/topics/<name>" with the same token.
     */
    private static final String[] gcmTopics = {"global"};

    private TokenRegistrationWebService tokenStore = null;
    private DatabaseLog debugLog;

    public RegistrationIntentService() {
        super("RegIntentService");
        Log.d("RegIntentService", "New Instance of RegistrationIntentService");
        // Created in the constructor, so every run of this service logs to it.
        debugLog = new DatabaseLog();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("RegIntentService", "onHandleIntent Called");
        debugLog.log("RegIntentService", "Try to get token");
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // The token is fetched only once. The flag is saved only after subscribing and
            // registerToken succeed, so a failure before that retries on the next run.
            if(!sharedPreferences.getBoolean("receivedTokenFromGCM", false)) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // Uses the sender ID from resources with the GCM scope; this can throw, and the
                // exception is caught below.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.d("RegIntentService", "GCM Registration Token: " + token);
                debugLog.log("Token Registration", "Token: " + token);
                subscribeToTopics(token);
                // registerToken sends the stored token, so it is saved first.
                sharedPreferences.edit().putString("tokenOnServer", token).apply();
                DeviceRegistration deviceRegistration = new DeviceRegistration(this);
                deviceRegistration.registerToken();
                sharedPreferences.edit().putBoolean("receivedTokenFromGCM", true).apply();
            }
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
            debugLog.log("Token Registration", "Error while handling the token: " + e.toString());
        }
        // Sent after both success and failure, so listeners must check the preferences to know the
        // outcome.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : gcmTopics) {
            // An IOException on any topic stops the loop and skips registration and the success
            // flag.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
