package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.sun.net.httpserver.HttpServer;
import com.wellalor.server.BackendStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WellaLorAndroidMainTest {

	private static String lastPageCall(WellaLorAndroidMain main) {
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static String lastTrackerLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tracker");
		return logs.get(logs.size() - 1).msg;
	}

	private static WellaLorAndroidMain.JavaScriptInterface bridge(WellaLorAndroidMain main) {
		return (WellaLorAndroidMain.JavaScriptInterface) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("Android");
	}

	@Test
	public void eachMenuItemCallsAPageFunctionThatThePageHas() throws Exception {
		WellaLorAndroidMain main = Robolectric.buildActivity(WellaLorAndroidMain.class).setup().get();
		String page = new String(Files.readAllBytes(Paths.get("src/main/assets/www/app.js")), StandardCharsets.UTF_8);
		Object[][] items = {
			{ R.id.refresh, "getBlogs" }, { R.id.about, "PAGE_AboutPage" }, { R.id.options, "PAGE_OptionsPage" },
			{ R.id.recommend, "sendRecommend" }, { R.id.site, "launchSite" }, { R.id.upgrade, "CheckUpgradeMenu" },
			{ R.id.feedback, "sendFeedack" }, { R.id.back, "ReturnToMainPage" }, { R.id.share, "ShareBlog" },
			{ R.id.save, "SaveOptions" }, { R.id.phoneCall, "phoneCall" }, { R.id.phoneText, "phoneText" },
			{ R.id.stream, "launchListenLive" }, { R.id.rate, "rateThisApp" }, { R.id.photos, "launchPhotos" },
			{ R.id.videos, "launchVideos" } };
		for (Object[] item : items) {
			main.onOptionsItemSelected(new RoboMenuItem((Integer) item[0]));
			assertEquals("javascript:" + item[1] + "();", lastPageCall(main));
			assertTrue(item[1] + " is missing from the page", page.contains("function " + item[1] + "("));
		}
		main.onOptionsItemSelected(new RoboMenuItem(R.id.phoneCall));
		assertTrue(lastTrackerLog().endsWith(" / Menu / Phone Call / null"));
	}

	@Test
	public void eachPageHasItsMenuAndTheOwnersItemsShowOnlyOnceThePageSaysSo() {
		WellaLorAndroidMain main = Robolectric.buildActivity(WellaLorAndroidMain.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.phoneCall).isVisible());
		assertFalse(menu.findItem(R.id.stream).isVisible());

		bridge(main).setHasPhone("5550100");
		bridge(main).setHasStreamLink("http://localhost:8765/files/live.wav");
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.phoneCall).isVisible());
		assertTrue(menu.findItem(R.id.stream).isVisible());
		assertFalse(menu.findItem(R.id.photos).isVisible());

		bridge(main).setCurrPage("divOptionsPage");
		main.onPrepareOptionsMenu(menu);
		assertEquals(2, menu.size());
		assertTrue(menu.findItem(R.id.save) != null);
	}

	@Test
	public void theBannerFollowsTheBackendsPublisherId() throws Exception {
		Path data = Files.createTempDirectory("owner").resolve("owner.properties");
		String sample = new String(Files.readAllBytes(Paths.get("stubs/data/owner.properties")), StandardCharsets.UTF_8);
		for (String id : new String[] { "a1b2c3", "mm4242", "0" }) {
			Files.write(data, sample.replace("publisherid=0", "publisherid=" + id).getBytes(StandardCharsets.UTF_8));
			HttpServer backend = BackendStandIn.start(data, BackendStandIn.PORT);
			try {
				WellaLorAndroidMain main = Robolectric.buildActivity(WellaLorAndroidMain.class).setup().get();
				ViewGroup banner = (ViewGroup) main.findViewById(R.id.admob);
				if (id.equals("a1b2c3")) {
					assertEquals("a1b2c3", ((AdView) banner.getChildAt(0)).getAdUnitId());
				} else if (id.equals("mm4242")) {
					assertEquals("4242", ((MMAdView) banner.getChildAt(0)).getApid());
					assertEquals(View.GONE, banner.getVisibility());
				} else {
					assertEquals(0, banner.getChildCount());
				}
				assertEquals(id, RuntimeEnvironment.getApplication().getSharedPreferences(
						RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).getString("AdPublisherID", ""));
			} finally {
				backend.stop(0);
			}
		}
	}

	@Test
	public void theBridgeKeepsPrefsAndSchedulesThePoller() {
		WellaLorAndroidMain main = Robolectric.buildActivity(WellaLorAndroidMain.class).setup().get();
		WellaLorAndroidMain.JavaScriptInterface android = bridge(main);
		android.savePref("PREF_REFRESH_CONTENT", "6");
		assertEquals("6", android.getPref("PREF_REFRESH_CONTENT", "24"));

		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		android.startPushService();
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(6L * 60 * 60 * 1000, alarm.interval);
		assertEquals(PushService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		android.stopPushService();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void theBridgesDialogsCallBackIntoThePage() {
		WellaLorAndroidMain main = Robolectric.buildActivity(WellaLorAndroidMain.class).setup().get();
		bridge(main).showAlert("Share via", new String[] { "Email", "Text Message", "Twitter" }, 0, false, "ShareBlogVia");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("javascript:ShareBlogVia('2');", lastPageCall(main));

		bridge(main).showConfirm("Upgrade now?", new String[] { "Upgrade", "Later" }, 0, false, "UpgradeChoice");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:UpgradeChoice('1');", lastPageCall(main));

		// Strings from the page are new objects, never the literal "".
		bridge(main).showAlert("Saved", new String[] { "OK" }, 0, false, new String(""));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("javascript:UpgradeChoice('1');", lastPageCall(main));
		bridge(main).trackEvent("Share", new String(""));
		assertTrue(lastTrackerLog().endsWith(" / Share / null / null"));
	}

	@Test
	public void theBridgeOpensBareAddressesOverHttpAndItsNotificationsCancelOnTap() {
		WellaLorAndroidMain main = Robolectric.buildActivity(WellaLorAndroidMain.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		bridge(main).launchURL("www.wellalor.example");
		assertEquals("http://www.wellalor.example", shadowOf(app).getNextStartedActivity().getDataString());

		bridge(main).notifyUser(9, false, false, "New post", "New post", "Story");
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9);
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
