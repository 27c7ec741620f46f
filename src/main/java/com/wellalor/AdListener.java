package com.wellalor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.RequestListener;

/** Shows the banner's container at the ad's height when an ad arrives, and collapses it when none does. */
public class AdListener implements RequestListener {

	private final RelativeLayout adContainer;
	private final int adHeight;

	public AdListener(RelativeLayout adContainer, int adHeight) {
		this.adContainer = adContainer;
		this.adHeight = adHeight;
	}

	public void requestCompleted(MMAdView ad) {
		ViewGroup.LayoutParams params = adContainer.getLayoutParams();
		params.height = adHeight;
		adContainer.setLayoutParams(params);
		adContainer.setVisibility(View.VISIBLE);
	}

	public void requestFailed(MMAdView ad) {
		adContainer.setVisibility(View.GONE);
	}
}
