// Stand-in for Google Analytics v2's tracker (com.google.analytics.tracking.android), which no
// registry serves: it logs each view and event and sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String screen) {
		Log.i("Tracker", trackingId + " view: " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", trackingId + " event: " + category + " / " + action + " / " + label + " / " + value);
	}
}
