package com.talvero.rmappsuite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Sends the stored token with the device UUID through a TokenRegistrationWebService created once
 * per instance.
 */
public class DeviceRegistration {
    private DatabaseLog logger;
    private TokenRegistrationWebService registrationService = null;
    public Context context;

    public DeviceRegistration(Context con)
    {
        Log.d("DeviceRegistration", "New Instance of DeviceRegistration");

        logger = new DatabaseLog();
        context = con;
        registrationService = new TokenRegistrationWebService(context);
    }

    /**
     * Uploads the stored token to the server.
     */
    public void registerToken() {
        logger.log("Token Registration", "Uploading token registeration to the server");
        //Fetch the token from the default shared preferences
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If nothing was ever stored under "tokenOnServer", an empty string is sent.
        String tokenToPush = mPrefs.getString("tokenOnServer", "");
        //Get the serverRequest helper to get the UUID
        ServerRequest server = new ServerRequest(context);

        registrationService.registerToken(tokenToPush, server.getUuid());
    }
}
