// Stand-in for the Millennial Media SDK's banner view (com.millennialmedia.android), which no
// registry serves: an empty view that loads no ad and tells its listener so.
package com.millennialmedia.android;

import android.content.Context;
import android.view.View;

public class MMAdView extends View {

	private String apid;
	private RequestListener listener;

	public MMAdView(Context context) {
		super(context);
	}

	public String getApid() {
		return apid;
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	public void setWidth(int width) {
	}

	public void setHeight(int height) {
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void getAd() {
		if (listener != null) listener.requestFailed(this);
	}
}
