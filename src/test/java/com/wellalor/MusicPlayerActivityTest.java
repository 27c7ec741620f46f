/*
 * Drives the player screen from the intent that a tapped music row sends, with Robolectric's
 * shadow media player doing the playback. Each test resets the shared FeedAccount and
 * MediaPlayerService, starts the local backend, and registers both show files as media the shadow
 * player can prepare. The cases cover playing and advancing, reopening the playing show, a German
 * locale, per-track lengths, service binding, the Listen Live tab, calls pausing playback,
 * downloads, sharing and the repeat button.
 */
package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {

	private HttpServer backend;

	@Before
	public void setUp() throws Exception {
		Host.freshSingletons();
		backend = Host.backend();
		for (String show : new String[] { "show1", "show2" }) {
			// MediaInfo(3000, 100) is a 3000 ms track that takes 100 ms to prepare. Idling 200 ms
			// therefore gets it playing, and idling past 3000 ms more reaches its end.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/files/" + show + ".wav"), new MediaInfo(3000, 100));
		}
	}

	@After
	public void tearDown() {
		backend.stop(0);
	}

	/** The intent that the music list sends when a row is tapped. */
	static Intent openFromList(int row) {
		// Loads the music tab with the podcast feed stored, then waits for the list to fill so
		// that the tap has a row to hit.
		MusicListingActivity music = Host.musicTab("OWNER_MUSICFEED", Host.FEED);
		ListView list = (ListView) music.findViewById(R.id.musicListView);
		Host.idleUntil(() -> list.getAdapter() != null);
		list.performItemClick(null, row, row);
		// The tap starts the player through the application, so the intent is taken back from
		// there instead of being launched.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void playsTheSelectedShowAndAdvancesAtItsEnd() {
		MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, openFromList(0)).setup().get();
		assertEquals("Friday Show: New Music", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("Dec 11, 2026", ((TextView) player.findViewById(R.id.dateTextView)).getText().toString());

		// 200 ms covers the 100 ms preparation, so the service should be playing by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		MediaPlayerService service = MediaPlayerService.getInstance();
		assertTrue(service.getMediaPlayer().isPlaying());
		// The first row plays show2.wav and the second row plays show1.wav.
		assertEquals("http://localhost:8765/files/show2.wav", service.getCurrentURL());
		NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Friday Show: New Music",
				shadowOf(shadowOf(notifications).getNotification(MusicPlayerActivity.NOTIFICATION_ID)).getContentTitle().toString());

		// 3200 ms more passes the 3000 ms end of show2. The player then advances to row 1, loads
		// show1 and updates the title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
		assertEquals("http://localhost:8765/files/show1.wav", service.getCurrentURL());
		assertEquals("Friday Show: First Night", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
	}

	@Test
	public void reopeningThePlayingShowKeepsItsTimeAndDate() {
		// The same intent is reused, so the second launch asks for the show already playing.
		Intent open = openFromList(0);
		Robolectric.buildActivity(MusicPlayerActivity.class, open).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		MusicPlayerActivity reopened = Robolectric.buildActivity(MusicPlayerActivity.class, open).setup().get();
		// 62:05 is the row's length from the feed, not the 3000 ms registered media. Reopening
		// must keep it on screen rather than reset it, and must not close the screen.
		assertEquals("62:05", ((TextView) reopened.findViewById(R.id.timeLeftTextView)).getText().toString());
		assertEquals("Dec 11, 2026", ((TextView) reopened.findViewById(R.id.dateTextView)).getText().toString());
		assertFalse(reopened.isFinishing());
	}

	/**
	 * Runs under the German locale qualifier.
	 */
	@Test
	@Config(qualifiers = "de")
	public void onAGermanDeviceTheShowOpensAndReopensWithTheFeedsEnglishDates() {
		Intent open = openFromList(0);
		Robolectric.buildActivity(MusicPlayerActivity.class, open).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());

		MusicPlayerActivity reopened = Robolectric.buildActivity(MusicPlayerActivity.class, open).setup().get();
		// The date is read from the feed's English text and then shown with German month names,
		// here Dez., so reading it must not follow the device locale.
		assertEquals("Dez. 11, 2026", ((TextView) reopened.findViewById(R.id.dateTextView)).getText().toString());
	}

	@Test
	public void eachLoadedShowReportsItsOwnLengthWhileBuffering() {
		// Registers show1 again at 5000 ms, so the two tracks differ: show2 reports 0:03 and show1
		// reports 0:05.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/files/show1.wav"), new MediaInfo(5000, 100));
		MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, openFromList(0)).setup().get();
		MediaPlayerService service = MediaPlayerService.getInstance();
		Host.idleUntil(() -> service.getMediaPlayer().isPlaying());
		// Fires the buffering listener by hand. The percent given, 100 here and 50 below, does not
		// change the label: each time it shows the loaded track's full length.
		ReflectionHelpers.<OnBufferingUpdateListener>getField(service.getMediaPlayer(), "mOnBufferingUpdateListener").onBufferingUpdate(service.getMediaPlayer(), 100);
		assertEquals("0:03", ((TextView) player.findViewById(R.id.timeLeftTextView)).getText().toString());

		// Moves from row 0 to row 1, which plays show1.
		player.nextTrack();
		Host.idleUntil(() -> service.getMediaPlayer().isPlaying());
		ReflectionHelpers.<OnBufferingUpdateListener>getField(service.getMediaPlayer(), "mOnBufferingUpdateListener").onBufferingUpdate(service.getMediaPlayer(), 50);
		assertEquals("0:05", ((TextView) player.findViewById(R.id.timeLeftTextView)).getText().toString());
	}

	@Test
	public void thePlayerBindsItsServiceAndUnbindsOnDestroy() {
		ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class, openFromList(1)).setup();
		// Binding completes through the main looper, so the test waits for the mBound flag.
		Host.idleUntil(() -> MediaPlayerService.mBound);
		assertTrue(MediaPlayerService.mService != null);

		player.destroy();
		// Destroying the player must unbind the very connection object held in
		// MediaPlayerService.mConnection.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(MediaPlayerService.mConnection));
	}

	@Test
	public void theListenLiveTabStreamsTheStationReloadsWhenStoppedAndBackSendsTheAppBehind() {
		// Registers the live stream as 60000 ms media that is ready at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/files/live.wav"), new MediaInfo(60000, 0));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab 2 is Listen Live, which opens the player with the listenlive extra.
		main.getTabHost().setCurrentTab(2);
		MusicPlayerActivity live = (MusicPlayerActivity) main.getCurrentActivity();
		MediaPlayerService service = MediaPlayerService.getInstance();
		Host.idleUntil(() -> service.getMediaPlayer().isPlaying());
		// The URL played is the listenlive resource itself.
		assertEquals(main.getString(R.string.listenlive), service.getCurrentURL());
		assertEquals("Listen Live", ((TextView) live.findViewById(R.id.titleTextView)).getText().toString());

		// After stop the player must be prepared again, so the play button has to reload the
		// stream for playback to resume.
		service.stop();
		live.findViewById(R.id.playPauseButton).performClick();
		Host.idleUntil(() -> service.getMediaPlayer().isPlaying());

		// Back on this tab moves the whole task behind rather than closing the activity.
		live.onBackPressed();
		assertTrue(shadowOf((Activity) main).isTaskMovedToBack());
	}

	@Test
	public void playbackPausesForACallAndPlaysAgainAfterItOrAfterAStop() {
		MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, openFromList(0)).setup().get();
		MediaPlayerService service = MediaPlayerService.getInstance();
		Host.idleUntil(() -> service.getMediaPlayer().isPlaying());

		TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses playback and a return to idle resumes it, each before setCallState
		// returns, since the assertions follow at once.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550199");
		assertFalse(service.getMediaPlayer().isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertTrue(service.getMediaPlayer().isPlaying());

		// As on a device, a player that is not prepared fails to start.
		shadowOf(service.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Once stopped, the click must prepare the show again before starting it, or the wait
		// below times out.
		service.stop();
		player.findViewById(R.id.playPauseButton).performClick();
		Host.idleUntil(() -> service.getMediaPlayer().isPlaying());
	}

	@Test
	public void downloadSavesTheShowToDownloads() {
		// The download is tried only with storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, openFromList(0)).setup().get();
		Button download = (Button) player.findViewById(R.id.buyDownloadButton);
		assertEquals("Download", download.getText().toString());

		download.performClick();
		// The file is named after the show title plus .mp3, in the public Downloads folder.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Friday Show: New Music.mp3");
		// The wait ends only when the saved file reaches 8044 bytes; a file that stays shorter
		// makes the wait time out.
		Host.idleUntil(() -> saved.length() == 8044);
	}

	@Test
	public void aDownloadCutOffPartwayIsReportedAsFailedAndLeavesNoFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, openFromList(0)).setup().get();
		// Replaces the backend with a server that sends headers and 100 bytes and then breaks off,
		// so the download fails partway.
		backend = Host.backendAnswering(backend, exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[100]);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});

		player.findViewById(R.id.buyDownloadButton).performClick();
		// Waits for the third toast, which must be the failure message.
		Host.idleUntil(() -> ShadowToast.shownToastCount() == 3);
		assertEquals("Failed to download track", ShadowToast.getTextOfLatestToast());
		// A failed download must leave no partial file behind.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Friday Show: New Music.mp3").exists());
	}

	@Test
	public void sharingOffersFourWaysAndFacebookOpensItsSharer() throws Exception {
		MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, openFromList(1)).setup().get();
		RoboMenu menu = new RoboMenu(player);
		// Builds the options menu into a RoboMenu and selects Share, as a tap would.
		player.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		player.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.shareButton));

		// Item 3 of the four choices is Facebook.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// The sharer URL carries the row's link encoded in u and its title form-encoded in t.
		assertEquals("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode("http://www.wellalor.example/shows/1", "utf-8") + "&t=Friday+Show%3A+First+Night",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void atTheLastShowNextStopsUnlessRepeatIsOn() {
		MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, openFromList(1)).setup().get();
		// Row 1 is the last of the two rows, so next without repeat leaves the selection there.
		player.nextTrack();
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());

		player.findViewById(R.id.repeatButton).performClick();
		// With repeat on, next wraps around to row 0 and loads its title.
		player.nextTrack();
		assertEquals(0, FeedAccount.getInstance().getSelectionIndex());
		assertEquals("Friday Show: New Music", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
	}
}
