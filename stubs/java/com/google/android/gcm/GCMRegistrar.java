// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves: a
// registrar that never registers, so the registration id stays empty.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		Log.i("GCMRegistrar", "GCM stand-in: not registered");
	}
}
