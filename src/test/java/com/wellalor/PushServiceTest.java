/*
 * Starts PushService against the local backend with 2 stored as the latest seen post id. It checks
 * that a newer post becomes notification id 3, carrying the post's title and text, opening
 * MainActivity and cancelling itself on tap. The second case makes the first poll meet a reply
 * that is no number, and checks that a later start still polls, reads 3 and notifies.
 */
package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private HttpServer backend;

	@Before
	public void setUp() throws Exception {
		backend = Host.backend();
	}

	@After
	public void tearDown() {
		backend.stop(0);
	}

	@Test
	public void notifiesOfAPostNewerThanTheLatestSeen() {
		Application app = RuntimeEnvironment.getApplication();
		// The refresh preference is -1 here and 24 in the other case; in both, the service is
		// started by hand.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LATEST_BLOGID", "2")
				.putString("PREF_REFRESH_CONTENT", "-1").commit();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		// The service polls in the background, so the looper runs until a notification has been
		// posted.
		Host.idleUntil(() -> shadowOf(notifications).size() > 0);
		service.destroy();

		Notification notification = shadowOf(notifications).getNotification(3);
		assertEquals("Holiday schedule", shadowOf(notification).getContentTitle().toString());
		assertEquals("The live stream runs all through the holidays; the Friday show takes a week off.",
				shadowOf(notification).getContentText().toString());
		// With auto-cancel set, the notification clears when it is tapped.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aReplyThatIsNoNumberLeavesPollingRunning() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LATEST_BLOGID", "2")
				.putString("PREF_REFRESH_CONTENT", "24").commit();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first poll meets an error page, the next the id with a line end.
		String[] latest = { "<html>Busy</html>", "3\n" };
		// Counts only polls for the latest id; requests for a post's content carry blogid= and are
		// not counted.
		AtomicInteger polls = new AtomicInteger();
		backend = Host.backendAnswering(backend, exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// Requests with blogid= get the post body. Others get the error page on the first poll
			// and the id on every later poll, since the index is capped at 1.
			byte[] body = (query.contains("blogid=") ? "Holiday schedule;;;A week off"
					: latest[Math.min(polls.get(), 1)]).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// Counted after the reply has been sent, so polls reaching 1 means the first reply has
			// gone out.
			if (!query.contains("blogid=")) polls.incrementAndGet();
		});

		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		Host.idleUntil(() -> polls.get() == 1);
		// Gives the service time to finish with the first reply before it is started again.
		Thread.sleep(200);
		// A second start must poll again even after the bad reply; it now reads 3, which is newer
		// than the stored 2.
		service.startCommand(0, 2);
		Host.idleUntil(() -> shadowOf(notifications).size() > 0);
		service.destroy();
		assertEquals("Holiday schedule", shadowOf(shadowOf(notifications).getNotification(3)).getContentTitle().toString());
	}
}
