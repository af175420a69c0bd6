/*
 * Builds SoapRequest objects for SoapAsyncTask. createRequest makes a body named after the method
 * in the namespace resource and can append the standard credential and client properties via
 * addStandardParams. It can also pin the URL to the default resource, which SoapAsyncTask then
 * uses in place of the URLOverride preference when it is non-blank.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.talvero.rmappsuite.R;

import org.ksoap2.serialization.SoapObject;

public class SoapRequestHelper {

    /**
     * Appends six properties in a fixed order: username, password, dbid, location, client and
     * version. Missing preferences become empty strings, and the same object passed in is returned
     * after being mutated.
     */
    public static SoapObject addStandardParams(SoapObject request, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String dbid = preferences.getString("dbid", "");
        String location = preferences.getString("location", "");

        String versionName = "";

        // If the package lookup fails, version stays an empty string rather than aborting the
        // request.
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {}

        request.addProperty("username", username);
        request.addProperty("password", password);
        request.addProperty("dbid", dbid);
        request.addProperty("location", location);
        request.addProperty("client", context
                .getResources()
                .getString(R.string.client));
        request.addProperty("version", versionName);

        return request;
    }

    /**
     * Leaves url null, so SoapAsyncTask resolves the endpoint from preferences.
     */
    public static SoapRequest createRequest(Context context, String methodName, Integer timeout, boolean withStandardParams) {
        return createRequest(context, methodName, timeout, withStandardParams, false);
    }

    public static SoapRequest createRequest(Context context, String methodName, Integer timeout, boolean withStandardParams, boolean useDefaultURL) {
        SoapRequest soapRequest = new SoapRequest();

        soapRequest.method = methodName;
        soapRequest.timeout = timeout;

        soapRequest.request = new SoapObject(context.getResources().getString(R.string.NAMESPACE), soapRequest.method);

        if (withStandardParams) {
            soapRequest.request = SoapRequestHelper.addStandardParams(soapRequest.request, context);
        }

        if (useDefaultURL) {
            soapRequest.url = context.getResources().getString(R.string.URL);
        }

        return soapRequest;
    }
}
