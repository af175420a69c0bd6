/*
 * Application subclass that publishes the application context through a static field and holds six
 * display labels. onCreate stores the context and asks DisplayNameLoader to fill the labels. Each
 * getter calls the loader again while loaded is false, so labels keep reloading until
 * setLoaded(true) is called.
 */
package com.talvero.rmappsuite;

import app.util.DisplayNameLoader;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class rmAppSuite extends Application{

	/**
	 * Set in onCreate and read by the static helpers here and by other classes, so it is null if
	 * used before the application is created.
	 */
	static Context appContext;

    private String labelOne;
	private String labelTwo;
	private String labelThree;
	private String labelFour;
    private String labelFive;
    private String labelSix;
	/**
	 * Only setLoaded changes this; the getters read it but never set it.
	 */
	private boolean loaded = false;

	@Override
	public void onCreate() {
		super.onCreate();

        appContext = this.getApplicationContext();
        DisplayNameLoader.loadDisplayNames(this);
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static SharedPreferences getSettings() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	/**
	 * Returns an empty string when no location preference has been saved.
	 */
	public static String getLocation() {
		return getSettings().getString("location", "");
	}

	public String getLabelOne() {
		if (!loaded) {
			DisplayNameLoader.loadDisplayNames(this);
		}
		return labelOne;
	}

	public String getLabelTwo() {
		if (!loaded) {
			DisplayNameLoader.loadDisplayNames(this);
		}
		return labelTwo;
	}

	public String getLabelThree() {
		if (!loaded) {
			DisplayNameLoader.loadDisplayNames(this);
		}
		return labelThree;
	}

	public String getLabelFour() {
		if (!loaded) {
			DisplayNameLoader.loadDisplayNames(this);
		}
		return labelFour;
	}

    public String getLabelFive() {
        if (!loaded) {
            DisplayNameLoader.loadDisplayNames(this);
        }
        return labelFive;
    }

    public String getLabelSix() {
        if (!loaded) {
            DisplayNameLoader.loadDisplayNames(this);
        }
        return labelSix;
    }

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void setLabelOne(String labelOne) {
		this.labelOne = labelOne;
	}

	public void setLabelTwo(String labelTwo) {
		this.labelTwo = labelTwo;
	}

	public void setLabelThree(String labelThree) {
		this.labelThree = labelThree;
	}

	public void setLabelFour(String labelFour) {
		this.labelFour = labelFour;
	}

	public void setLabelFive(String labelFive) {
        this.labelFive = labelFive;
    }

	public void setLabelSix(String labelSix) {
        this.labelSix = labelSix;
    }
}
