/*
 * Stand-in for the Play services analytics library, which no registry reachable here serves.
 * It sends nothing anywhere: the trackers it makes write each hit to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Context mContext;

	private GoogleAnalytics(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleAnalytics(context);
		return sInstance;
	}

	/** A tracker named after its configuration resource. */
	public Tracker newTracker(int configResId) {
		return new Tracker(mContext.getResources().getResourceEntryName(configResId));
	}
}
