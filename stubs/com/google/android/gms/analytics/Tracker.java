/*
 * Stand-in for the Play services analytics tracker: logs each hit with the current screen name
 * under the tag "Analytics" and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	public static final String TAG = "Analytics";
	private final String mName;
	private String mScreenName;

	Tracker(String name) {
		mName = name;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, mName + " screen=" + mScreenName + " " + hit);
	}
}
