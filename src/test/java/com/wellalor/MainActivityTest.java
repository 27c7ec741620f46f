/*
 * Launches the tab activity and checks that it has three tabs with the expected titles. It also
 * checks that the first tab's page has loaded a javascript: URL into its WebView.
 */
package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsItsTabsAndTheMainPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		TabWidget tabs = activity.getTabWidget();
		// A count of three means the listenlive resource is not empty here.
		assertEquals(3, tabs.getTabCount());
		assertEquals("Music", ((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());
		assertEquals("Listen Live", ((TextView) tabs.getChildTabViewAt(2).findViewById(android.R.id.title)).getText().toString());

		// No tab has been selected, so the current activity is the first tab's.
		WellaLorAndroidMain main = (WellaLorAndroidMain) activity.getCurrentActivity();
		WebView page = (WebView) main.findViewById(R.id.webView);
		// The failure message is the URL itself, so a wrong load shows what was loaded.
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
	}
}
