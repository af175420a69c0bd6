/*
 * Keeps a chosen server endpoint override and its short name in default shared preferences and
 * shows the name in a label. When test endpoints are turned off, applyEndpointState removes both
 * keys and hides the label.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class EndpointPreferences {

    public static void saveEndpoint(Context ctx, int checkedId, String endpoint, String endpointName, TextView endpointLabel){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();

        //Save end point
        if (checkedId == 0){
            // checkedId 0 means no override, so the stored URL is dropped and the default endpoint
            // is used.
            editor.remove("URLOverride");
            editor.apply();
        } else {
            editor.putString("URLOverride", endpoint);
        }

        // The short name is stored and shown in both branches, including the no-override case.
        editor.putString("URLOverrideShortname", endpointName);
        endpointLabel.setText("End Point: " + endpointName);

        editor.commit();
    }

    public static void showEndpointLabel(Context ctx, boolean testEndpoint, TextView endpointLabel) {
        // Passing a null button means only the label is shown or hidden.
        applyEndpointState(ctx,testEndpoint,endpointLabel,null);
    }

    public static void applyEndpointState(Context ctx, boolean testEndpoint, TextView endpointLabel,Button chooseBtn) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (testEndpoint){
            if (chooseBtn != null){
                chooseBtn.setVisibility(View.VISIBLE);
            }
            // With no stored short name, the label reads "Production".
            endpointLabel.setText("End Point: " + sharedPref.getString("URLOverrideShortname", "Production"));
            endpointLabel.setVisibility(View.VISIBLE);
        } else {
            // Turning test mode off clears both the URL and its short name, so a later enable
            // starts from the default.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("URLOverride");
            editor.remove("URLOverrideShortname");
            editor.apply();
            endpointLabel.setVisibility(View.GONE);
        }
    }
}
