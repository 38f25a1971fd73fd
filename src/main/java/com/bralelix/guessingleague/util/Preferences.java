package com.bralelix.guessingleague.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.bralelix.guessingleague.R;

/**
 * Stores user specific preferences into application shared preferences
 */
public class Preferences {
	/** Timestamp of last matches update
	 * In POSIX format - count of seconds passed since 00:00:00 UTC on January 1, 1970*/
	private static final String MATCHES_LAST_MODIFIED = "MATCHES_LAST_UPDATED";
	/** Timestamp of last predictions update
	 * In POSIX format - count of seconds passed since 00:00:00 UTC on January 1, 1970*/
	private static final String PREDICTIONS_LAST_UPDATED = "PREDICTIONS_LAST_UPDATED";
	
	/** Last app update check timestamp. Is needed in order to not check for updates more frequently than needed
	 * In milliseconds passed since 00:00:00 UTC on January 1, 1970*/
	private static final String LAST_APP_UPDATE_CHECKED = "LAST_APP_UPDATE_CHECKED";
	
	/** App Server url to the remote service (REST)*/
	private static final String APP_SERVER_URL = "APP_SERVER_URL";
	
	/** Ranking sort type: by total or by today */
	private static final String RANK_SORT_BY_TOTAL = "RANK_SORT_BY_TOTAL";
	
	/** Last fb images update timestamp. Is needed in order to not update fb images more frequently than needed */
    private static final String LAST_FB_IMAGES_LOADED = "LAST_FB_IMAGES_LOADED";
	
	private static Preferences instance;
	
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPref;
	
	private String defaultAppServerUrl;
	
	private Preferences(){
	}
	/**
	 * Static load to be called in the onCreate() of application
	 * @param activity - to take application shared preference context from
	 */
	public static void load(Activity activity){
		// Each call replaces the instance. getPreferences() uses a file tied to that activity's
		// class, so loading from a different activity reads different values.
		instance = new Preferences();
		instance.sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
		// One editor is shared by all setters, and each setter commits synchronously.
		instance.editor = instance.sharedPref.edit();
		
		//Setting default appserver url to the one specified in string resources
		instance.defaultAppServerUrl = activity.getString(R.string.app_server_url);
	}
	
	/**
	 * @return Fully loaded Preference object after load() static method is called
	 */
	public static Preferences getInstance(){
		// Any call before load(), including one from a background task, throws.
		if(instance != null)
			return instance;
		else throw new RuntimeException("Preferences are not yet loaded");
	}
	
	/**
	 * @return String representation of the saved url of the app server if it exists in preferences already.
	 * Otherwise returns default value loaded from string resources
	 */
	public String getAppserverUrl() {
		// Once a URL is stored, it overrides the resource default.
		return sharedPref.getString(APP_SERVER_URL, defaultAppServerUrl);
	}


	public void setAppserverUrl(String appserverUrl) {
		editor.putString(APP_SERVER_URL, appserverUrl);
		editor.commit();
	}
	
	
	/** @return Last matches file modification date*/
	public long getMatchesLastModified(){
		// -1 means no value has been stored.
		return sharedPref.getLong(MATCHES_LAST_MODIFIED, -1);
	}
	
	/** Updates last matches modification date
	 * @param lastModified - last modified date in POSIX format
	 * */
	public void setMatchesLastUpdated(long lastModified) {
		editor.putLong(MATCHES_LAST_MODIFIED, lastModified);
		editor.commit();
	}
	
	
	/** @return Predictions last update date*/
	public long getPredictionsLastUpdated(){
		return sharedPref.getLong(Preferences.PREDICTIONS_LAST_UPDATED, -1);
	}

	/** Updates last predictions modification date
	 * @param lastUpdated - last modified date in POSIX format
	 * */
	public void setPredictionsLastUpdated(long lastUpdated) {
		editor.putLong(Preferences.PREDICTIONS_LAST_UPDATED, lastUpdated);
		editor.commit();
	}

	
    public boolean getRankSortByTotal() {
        // Defaults to true, which sorts by total.
        return sharedPref.getBoolean(RANK_SORT_BY_TOTAL, true);
    }

    public void setRankSortType(boolean rankByTotal) {
        editor.putBoolean(RANK_SORT_BY_TOTAL, rankByTotal);
        editor.commit();
    }
    
    /**
     * @return The last timestamp when application update is checked
     */
    public long getLastAppUpdateCheckedTimestamp() {
    	return sharedPref.getLong(LAST_APP_UPDATE_CHECKED, -1);
    }
    
    /**
     * Sets new timestamp for the last app update check operation
     * @param millisecondsToAdd - time (in milliseconds, may be negative) added to the current time,
     * which moves the next app update check later or earlier
     */
    public void updateLastAppUpdateCheckingTime(long millisecondsToAdd) {
    	// For example, an offset of 0 stores now, -86,400,000 stores a day ago and 604,800,000
    	// stores a week ahead.
    	editor.putLong(LAST_APP_UPDATE_CHECKED, System.currentTimeMillis() + millisecondsToAdd);
        editor.commit();
    }
    
    public long getLastFbImageUpdateTimestamp() {
        return sharedPref.getLong(LAST_FB_IMAGES_LOADED, -1);
    }
    
    public void setLastFbImagesUpdateTimestamp() {
        // Stored in milliseconds, unlike the match and prediction timestamps, which are in
        // seconds.
        editor.putLong(LAST_FB_IMAGES_LOADED, System.currentTimeMillis());
        editor.commit();
    }
}
