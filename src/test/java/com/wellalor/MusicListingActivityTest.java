/*
 * Checks the music tab against the local backend. With a podcast feed stored, it lists the feed's
 * two items with their titles and lengths, and a tapped row opens the player. With nothing stored,
 * it shows a refresh dialog and leaves the account type unset. Each test starts with fresh
 * singletons and its own backend, which is stopped afterwards.
 */
package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MusicListingActivityTest {

	private HttpServer backend;

	@Before
	public void setUp() throws Exception {
		// Without this, the FeedAccount left by an earlier test would carry its feed and selection
		// into this one.
		Host.freshSingletons();
		backend = Host.backend();
	}

	@After
	public void tearDown() {
		backend.stop(0);
	}

	@Test
	public void musicTabListsThePodcastFeedAndARowOpensThePlayer() {
		Application app = RuntimeEnvironment.getApplication();
		// Writing the preference directly lets the music tab load the podcast at Host.FEED without
		// going through the main tab.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("OWNER_MUSICFEED", Host.FEED).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.getTabHost().setCurrentTab(1);
		MusicListingActivity music = (MusicListingActivity) main.getCurrentActivity();
		ListView list = (ListView) music.findViewById(R.id.musicListView);
		// The feed loads in the background, so the adapter is set only after the looper has
		// delivered its result.
		Host.idleUntil(() -> list.getAdapter() != null);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("WellaLor Music", ((TextView) music.findViewById(R.id.feedTitleTextView)).getText().toString());
		list.layout(0, 0, 480, 800);
		TextView firstTitle = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView);
		TextView firstTime = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.timeTextView);
		assertEquals("Friday Show: New Music", firstTitle.getText().toString());
		// Lengths are shown as minutes:seconds, so 62:05 is 3725 seconds.
		assertEquals("62:05", firstTime.getText().toString());

		// Tapping position 1 must both start the player and record 1 as the shared selection.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
	}

	@Test
	public void withNoFeedStoredTheMusicTabAsksForARefresh() {
		Robolectric.buildActivity(MusicListingActivity.class).setup();
		assertEquals("Refresh Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// With no feed stored, the account type is never chosen and stays null.
		assertEquals(null, FeedAccount.getInstance().getAcctType());
	}
}
