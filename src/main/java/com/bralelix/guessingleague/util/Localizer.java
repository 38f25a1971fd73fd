package com.bralelix.guessingleague.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides some application's localization support: via either creating custom
 * SimpleDateFormat instance or querying system time zone name
 * 
 */
public class Localizer {
	
	/**
	 * @return SimpleDateFormat date format suitable for current system language
	 */
	public static SimpleDateFormat getDateFormat(){
		SimpleDateFormat sdf;
		// Russian gets a day-first pattern with month names in the default locale. Every other
		// language gets English month names through Locale.US.
		if(Locale.getDefault().getLanguage().equals("ru"))
		    sdf =  
		    new SimpleDateFormat("d MMMM, yyyy HH:mm");
		else
		    sdf =  new SimpleDateFormat("MMMM d, yyyy HH:mm", Locale.US);
		return sdf;
	}
	
	/**
	 * 
	 * @param daylight true for the zone's daylight-time name, false for its standard-time name
	 * @return String representing local time zone name
	 */
	public static String getLocalTime(boolean daylight){
		String localTime;
		
		if(Locale.getDefault().getLanguage().equals("ru"))
			localTime = TimeZone.getDefault().getDisplayName(daylight, TimeZone.SHORT, Locale.getDefault());
		else localTime = TimeZone.getDefault().getDisplayName(daylight, TimeZone.SHORT, Locale.US);
		
		return localTime;
	}
}
