/*
 * Copies six display labels, singular and plural forms for three entity kinds, from default shared
 * preferences onto the application object, falling back to built-in words, and then marks them
 * loaded.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvero.rmappsuite.rmAppSuite;

public class DisplayNameLoader {
    public static void loadDisplayNames(Context context) {
        // The application context must be an rmAppSuite or each cast throws; setLoaded comes after
        // all six setters, so the flag is set only once every label is in place.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        ((rmAppSuite) context.getApplicationContext()).setLabelOne(sharedPref.getString("DisplayNameCust", "Customer"));
        ((rmAppSuite) context.getApplicationContext()).setLabelTwo(sharedPref.getString("DisplayNameProp", "Property"));
        ((rmAppSuite) context.getApplicationContext()).setLabelThree(sharedPref.getString("DisplayNameUnit", "Unit"));
        ((rmAppSuite) context.getApplicationContext()).setLabelFour(sharedPref.getString("DisplayNameCustPlural", "Customers"));
        ((rmAppSuite) context.getApplicationContext()).setLabelFive(sharedPref.getString("DisplayNamePropPlural", "Properties"));
        ((rmAppSuite) context.getApplicationContext()).setLabelSix(sharedPref.getString("DisplayNameUnitPlural", "Units"));
        ((rmAppSuite) context.getApplicationContext()).setLoaded(true);
    }
}
