package com.wellalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellalor.server.BackendStandIn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the backend stand-in, fresh app singletons, and settling the loopers. */
final class Host {

	static final String FEED = "http://localhost:8765/files/podcast.xml";

	private Host() {
	}

	static HttpServer backend() throws IOException {
		return BackendStandIn.start(Paths.get("stubs/data/owner.properties"), BackendStandIn.PORT);
	}

	/** Stops the backend stand-in and answers on its port with the handler, as a failing server would. */
	static HttpServer backendAnswering(HttpServer backend, HttpHandler handler) throws IOException {
		backend.stop(0);
		HttpServer server = HttpServer.create(new InetSocketAddress(BackendStandIn.PORT), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/**
	 * Robolectric keeps statics between tests, where a device starts each run with none; and it
	 * binds a service only to the binder it is given, so it gets MediaPlayerService's own.
	 */
	static void freshSingletons() {
		ReflectionHelpers.setStaticField(FeedAccount.class, "sharedInstance", null);
		ReflectionHelpers.setStaticField(MediaPlayerService.class, "sharedInstance", null);
		MediaPlayerService.mBound = false;
		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(MediaPlayerService.class).create().get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), binder);
	}

	/** The music tab on its own, after the main tab has stored the owner's feed setting. */
	static MusicListingActivity musicTab(String pref, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(pref, value).commit();
		return Robolectric.buildActivity(MusicListingActivity.class).setup().get();
	}

	/** Runs the main looper (and so background tasks' results) until the condition holds. */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
