package com.talvero.rmappsuite;

import android.content.Intent;

public class MyInstanceIDListenerService extends com.google.android.gms.iid.b_2 {
	    @Override
	    public void a() {
	        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
