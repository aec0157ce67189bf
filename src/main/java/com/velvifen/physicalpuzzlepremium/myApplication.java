package com.velvifen.physicalpuzzlepremium;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class myApplication extends Application {
	private Tracker mTracker;

	// One tracker for the whole app, made on first use from R.xml.global_tracker.
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}
}
