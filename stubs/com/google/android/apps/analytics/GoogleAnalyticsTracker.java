package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics SDK for Android, which no registry serves: it keeps and logs
 * the hits it is given, and dispatching sends nothing.
 */
public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	private final List<String> pendingHits = new ArrayList<String>();
	private String accountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void start(String accountId, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "start " + accountId);
	}

	public void trackPageView(String page) {
		hit("pageview " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		hit("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void dispatch() {
		Log.i(TAG, "dispatch " + pendingHits.size() + " hits for " + accountId);
		pendingHits.clear();
	}

	public void stop() {
		Log.i(TAG, "stop");
	}

	private synchronized void hit(String hit) {
		pendingHits.add(hit);
		Log.i(TAG, hit);
	}
}
