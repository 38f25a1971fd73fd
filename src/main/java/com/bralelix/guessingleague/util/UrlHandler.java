/*
 * Builds the app-server endpoint strings once, from the server URL stored in Preferences, and
 * hands them out. Query parameters are filled in from stored timestamps or from a given user id.
 * The base URL is fixed when the single instance is created, so a later change to the stored URL
 * does not reach this instance.
 */
package com.bralelix.guessingleague.util;

/**
 * Builds URL strings using support for variable server domain and allowing
 * to specify only web resource path instead of whole URL string
 */
public class UrlHandler {

	private static UrlHandler instance = null;
	
	private String postLogin;
	private String getMatches;
	private String getPredictions;
	private String postPredictions;
	private String getRanking;
	private String postFeedback;
	private String getUserPredictions;

	private UrlHandler() {
		String serverUrl = Preferences.getInstance().getAppserverUrl();
		// check slash..
		if (serverUrl.charAt(serverUrl.length()-1)!='/')
			serverUrl += "/";
		
		// A trailing slash is ensured above. A base ending in "api" and one ending in "api/" both
		// give "api/login/".
		postLogin = serverUrl + "login/";
		// The %d placeholder is filled by matches() through String.format with a long from
		// Preferences. For example, 1500 gives "matches/?lastModified=1500".
		getMatches = serverUrl + "matches/?lastModified=%d"; // -- lastModified parameter
		getPredictions = serverUrl + "predictions/?lastUpdated=%d"; // -- lastUpdated parameter
		postPredictions = serverUrl + "predictions/";
		getRanking = serverUrl + "ranking/";
		postFeedback = serverUrl + "feedback/";
		getUserPredictions = serverUrl + "otheruserpredictions/?userId=%d";
	}
	
	public static UrlHandler getInstance() {
		// Created on first call. The constructor reads Preferences, so that must already be usable
		// at that point.
		if (instance==null) instance = new UrlHandler();
		
		return instance;
	}
	
	public String login() {
		return this.postLogin;
	}
	
	public String matches() {
		long lastModifiedLong = Preferences.getInstance().getMatchesLastModified();

		return String.format(getMatches, lastModifiedLong);
	}
	
	public String predictionsGet() {
		long lastUpdatedLong = Preferences.getInstance().getPredictionsLastUpdated();
		
		return String.format(getPredictions, lastUpdatedLong);
	}
	
	public String predictionsPost() {
		return this.postPredictions;
	}
	
	public String ranking() {
		return this.getRanking;
	}
	
	public String feedbackPost() {
		return this.postFeedback;
	}
	
	/**
	 * The id goes straight into the query. For example, 42 gives
	 * "otheruserpredictions/?userId=42".
	 */
	public String otherUserPredictionsGet(long userId) {
		return String.format(getUserPredictions, userId);
	}
}
