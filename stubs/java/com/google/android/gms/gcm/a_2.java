// Stand-in for Google Cloud Messaging's GcmListenerService: hands each delivered message intent to a(from, data).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class a_2 extends Service {

    /** The message: "from" names the sender, data holds the message's keys. */
    public abstract void a(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        a(data.getString("from"), data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
