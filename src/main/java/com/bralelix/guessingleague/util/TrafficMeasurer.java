/*
 * Measures network bytes between paired start and end calls using Android TrafficStats, both
 * across the device and for this app's uid, and logs the differences in kilobytes. The shared
 * instance holds the start snapshots, so an end call subtracts whatever its matching start call
 * stored. An end call without a prior start subtracts from zero and logs the raw counter. There
 * are two independent pairs: setTotalStart/setTotalEnd for device and app totals, and
 * setFbImagesLoadStart/setFbImagesLoadEnd for the app's uid only.
 */
package com.bralelix.guessingleague.util;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

public class TrafficMeasurer {
	private static String TAG = TrafficMeasurer.class.getSimpleName();
	
	/**
	 * Created lazily by getInstance, so every caller shares one set of snapshot fields.
	 */
	private static TrafficMeasurer instance;
	
	// this varibales are used to hold measurements of bytes got by this app and total
	private long mStartTotalReceived; private long mEndTotalReceived;
	private long mStartTotalTransmitted; private long mEndTotalTransmitted;
	private long mStartUidReceived; private long mEndUidReceived;
	private long mStartUidTransmitted; private long mEndUidTransmitted;
	
	// same as above, but done for FBImages load process
	private long mStartUidFbImagesReceived; private long mEndUidFbImagesReceived;
	private long mStartUidFbImagesTransmitted; private long mEndUidFbImagesTransmitted;
	
	public static TrafficMeasurer getInstance() {
		if (instance == null) {
			instance = new TrafficMeasurer();
		}
		
		return instance;
	}
	
	/**
	 * The uid comes from the application info, so the uid counters include only this app's
	 * traffic.
	 */
	public void setTotalStart(Context context) {
		int uid = context.getApplicationInfo().uid;
		this.mStartTotalReceived = TrafficStats.getTotalRxBytes();
		this.mStartTotalTransmitted = TrafficStats.getTotalTxBytes();
		this.mStartUidReceived = TrafficStats.getUidRxBytes(uid);
		this.mStartUidTransmitted = TrafficStats.getUidTxBytes(uid);
	}
	
	public void setTotalEnd(Context context) {
		int uid = context.getApplicationInfo().uid;
		this.mEndTotalReceived = TrafficStats.getTotalRxBytes();
		this.mEndTotalTransmitted = TrafficStats.getTotalTxBytes();
		this.mEndUidReceived = TrafficStats.getUidRxBytes(uid);
		this.mEndUidTransmitted = TrafficStats.getUidTxBytes(uid);
		// Each difference is integer-divided by 1024. For example, 3000 bytes logs as "2K", and
		// anything under 1024 bytes logs as "0K".
		Log.i(TAG, "TRAFFICSTATS (DIFF), totalReceived=" + (mEndTotalReceived - mStartTotalReceived) / 1024 + "K, "
				+ "totalTransmitted=" + (mEndTotalTransmitted - mStartTotalTransmitted) / 1024 + "K, "
				+ "uidReceived=" + (mEndUidReceived - mStartUidReceived) / 1024 + "K, "
				+ "uidTransmitted=" + (mEndUidTransmitted - mStartUidTransmitted) / 1024 + "K");
	}

	// below goes special section for measurements done on ImagesLoad for FBImages
	
	public void setFbImagesLoadStart(Context context) {
		// These snapshots use their own fields, so this measurement can run inside a total
		// measurement without overwriting its start values.
		int uid = context.getApplicationInfo().uid;
		this.mStartUidFbImagesTransmitted = TrafficStats.getUidTxBytes(uid);
		this.mStartUidFbImagesReceived = TrafficStats.getUidRxBytes(uid);
	}
	
	/**
	 * Must follow setFbImagesLoadStart on the same instance, because the logged values subtract
	 * the start fields it set.
	 */
	public void setFbImagesLoadEnd(Context context) {
		int uid = context.getApplicationInfo().uid;
		
		this.mEndUidFbImagesTransmitted = TrafficStats.getUidTxBytes(uid);
		this.mEndUidFbImagesReceived = TrafficStats.getUidRxBytes(uid);
		
		Log.i(TAG, "TRAFFICSTATS FBIMAGES (DIFF), "
				+ "received=" + (mEndUidFbImagesReceived - mStartUidFbImagesReceived) / 1024 + "K, "
				+ "transmitted=" + (mEndUidFbImagesTransmitted - mStartUidFbImagesTransmitted) / 1024 + "K");	
	}
}
