/*
 * Reports whether the device has a connected active network and can show the no_internet string as
 * a toast when it does not. The Activity version looks up connectivity through the application
 * context but uses the activity for resources and the toast.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvero.rmappsuite.R;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Activity a, boolean showMessage) {
        NetworkInfo networkInfo = getNetworkInfo(a.getApplicationContext());

        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        boolean available = networkInfo != null && networkInfo.isConnected();
        if (!available){
            if (showMessage){
                Resources res = a.getResources();
                String noInternet = res.getString(R.string.no_internet);
                ToastUtils.showToast(a, noInternet);
            }
        }
        return available;
    }

    public static boolean isNetworkAvailable(Context ctx, boolean showMessage) {
        NetworkInfo networkInfo = getNetworkInfo(ctx);

        boolean available = networkInfo != null && networkInfo.isConnected();
        if (!available){
            if (showMessage){
                Resources res = ctx.getResources();
                String noInternet = res.getString(R.string.no_internet);
                ToastUtils.showToast(ctx, noInternet);
            }
        }
        return available;
    }

    public static NetworkInfo getNetworkInfo(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callers must handle the null this can return.
        return connectivityManager.getActiveNetworkInfo();
    }
}
