/*
 * When the instance ID token is refreshed, hands the work to RegistrationIntentService by starting
 * it.
 */
package com.talvero.rmappsuite;

import android.content.Intent;

public class MyInstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {
	    @Override
	    public void onTokenRefresh() {
	        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
