// Stand-in for the AdMob SDK's banner view (com.google.ads), which no registry serves: an empty
// view that records its ad unit and loads no ad.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "AdMob stand-in: no ad loaded for " + adUnitId);
	}

	public void destroy() {
	}
}
