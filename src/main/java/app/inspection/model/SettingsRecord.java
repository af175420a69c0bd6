package app.inspection.model;

import android.content.SharedPreferences;

import com.talvero.rmappsuite.rmAppSuite;

/**
 * The company and location settings as they stand when it is made, kept across a clear of the
 * default preferences. A setting that was not there reads as null.
 */
public class SettingsRecord {

    private final String rmVersion;
    private final String dbid;
    private final String location;
    private final String locationDisp;
    private final String urlOverride;
    private final String urlOverrideShortname;

    public SettingsRecord() {
        SharedPreferences settings = rmAppSuite.getSettings();
        rmVersion = settings.getString("RMVersion", null);
        dbid = settings.getString("dbid", null);
        location = settings.getString("location", null);
        locationDisp = settings.getString("locationDisp", null);
        urlOverride = settings.getString("URLOverride", null);
        urlOverrideShortname = settings.getString("URLOverrideShortname", null);
    }

    public String getRmVersion() { return rmVersion; }
    public String getDbid() { return dbid; }
    public String getLocation() { return location; }
    public String getLocationDisp() { return locationDisp; }
    public String getUrlOverride() { return urlOverride; }
    public String getUrlOverrideShortname() { return urlOverrideShortname; }
}
