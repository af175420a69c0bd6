package com.talvero.rmappsuite;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device identifier sent with push-token registration. It is made once per install and kept
 * in its own preferences file, so clearing the settings does not change it and deregistration
 * sends the same id as registration.
 */
public class ServerRequest {
    private final SharedPreferences prefs;

    public ServerRequest(Context context) {
        prefs = context.getSharedPreferences("ServerRequest", Context.MODE_PRIVATE);
    }

    public UUID getUuid() {
        String uuid = prefs.getString("deviceUuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("deviceUuid", uuid).commit();
        }
        return UUID.fromString(uuid);
    }
}
