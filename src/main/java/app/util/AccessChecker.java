/*
 * Grants a menu only when the default shared preferences hold exactly "1" under the menu's name,
 * so a missing key, read as "0", is refused; a refusal fills the message and logs it.
 */
package app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvero.rmappsuite.DatabaseLog;

import app.inspection.model.Result;

public class AccessChecker {
    public static Result checkMenuAccess(Activity activity, String menu) {
        Result result = new Result();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        String docAccess = sharedPref.getString(menu, "0");
        result.success = docAccess.equals("1") ? true: false;

        if (!result.success) {
            result.message = String.format("You do not have access to use %1$s. Please contact your administrator", menu);
            DatabaseLog.writeEntry("system menu", result.message);
        }

        return result;
    }
}
