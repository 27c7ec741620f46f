package com.wellalor;

import android.os.Handler;
import android.os.Message;

import com.millennialmedia.android.MMAdView;

/** Asks a Millennial Media banner for a new ad every minute while its screen is in front. */
public class RefreshHandler extends Handler {

	private static final int MSG_REFRESH = 1;
	private static final long REFRESH_INTERVAL = 60 * 1000;

	private final MMAdView adView;

	public RefreshHandler(MMAdView adView) {
		this.adView = adView;
	}

	public void onPause() {
		removeMessages(MSG_REFRESH);
	}

	public void onResume() {
		removeMessages(MSG_REFRESH);
		sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_INTERVAL);
	}

	@Override
	public void handleMessage(Message msg) {
		adView.getAd();
		sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_INTERVAL);
	}
}
