// Stand-in for Google Play services' GoogleApiAvailability: the stand-in services are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No check ever fails, so there is no error a user could resolve. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Asked only for a resolvable error, which never arises: there is no dialog to give. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
