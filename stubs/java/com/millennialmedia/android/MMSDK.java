// Stand-in for the Millennial Media SDK's helpers (com.millennialmedia.android), which no registry serves.
package com.millennialmedia.android;

public final class MMSDK {

	private static final int DEFAULT_AD_ID = 0x4d4d0001;

	private MMSDK() {
	}

	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}
