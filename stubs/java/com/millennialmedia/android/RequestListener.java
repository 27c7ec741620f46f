// Stand-in for the Millennial Media SDK's ad listener (com.millennialmedia.android), which no
// registry serves: told whether a banner request brought an ad.
package com.millennialmedia.android;

public interface RequestListener {
	void requestCompleted(MMAdView ad);

	void requestFailed(MMAdView ad);
}
