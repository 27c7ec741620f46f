/*
 * Runs the music tab against SoundCloud and BlogTalkRadio answered by a local server, started from
 * hosts.properties and a key store under target. Each test starts that server in
 * try-with-resources so that it stops even when an assertion fails, and resets the singletons
 * first. The cases check the SoundCloud track list, the artwork fallback and stream resolution, a
 * BlogTalkRadio episode list, and the error dialogs for a refused login and for an unknown user.
 */
package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import com.wellalor.server.HostsStandIn;

/** The Music tab against the SoundCloud and BlogTalkRadio stand-in, reached through the JVM's hosts file. */
@RunWith(RobolectricTestRunner.class)
public class OutsideHostsTest {

	/**
	 * Holds the server's answers, including the client.secret entry that the refused-login case
	 * alters.
	 */
	private static final Path DATA = Paths.get("stubs/data/hosts.properties");
	/**
	 * The key store the server is started with.
	 */
	private static final Path KEYS = Paths.get("target/hosts-keys.jks");

	@Before
	public void setUp() {
		Host.freshSingletons();
	}

	/**
	 * Builds the view for the row at position afresh and reads the text of the TextView with the
	 * given id.
	 */
	private static String row(ListView list, int position, int view) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
	}

	@Test
	public void soundCloudTracksListAndTheSelectedTrackStreams() throws Exception {
		try (HostsStandIn hosts = HostsStandIn.start(DATA, KEYS)) {
			// The SoundCloud setting holds a user name, not a feed URL.
			MusicListingActivity music = Host.musicTab("OWNER_SOUNDCLOUD", "wellalor");
			ListView list = (ListView) music.findViewById(R.id.musicListView);
			Host.idleUntil(() -> list.getAdapter() != null);
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("Morning Light", row(list, 0, R.id.titleTextView));
			// Track durations are shown as minutes:seconds, e.g. 62:05 and 4:05.
			assertEquals("62:05", row(list, 0, R.id.timeTextView));
			assertEquals("4:05", row(list, 1, R.id.timeTextView));

			// Night Drive has no artwork of its own: its row shows the user's avatar.
			ImageView artwork = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.albumImageView);
			// Artwork loads in the background, so the test waits until the row's drawable holds a
			// bitmap 100 pixels wide.
			Host.idleUntil(() -> ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth() == 100);

			// Every source becomes 60000 ms media, since the streamed URL is only known after it
			// is resolved.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
			list.performItemClick(null, 1, 1);
			Application app = RuntimeEnvironment.getApplication();
			Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
			MediaPlayerService service = MediaPlayerService.getInstance();
			Host.idleUntil(() -> service.getMediaPlayer().isPlaying());
			// The tapped track resolves to a media URL for show1 whose query begins with Expires=.
			assertTrue(service.getCurrentURL(), service.getCurrentURL().startsWith("http://localhost/media/show1.wav?Expires="));
		}
	}

	@Test
	public void aBlogTalkRadioShowListsItsEpisodes() throws Exception {
		try (HostsStandIn hosts = HostsStandIn.start(DATA, KEYS)) {
			// The BlogTalk setting is a show name, and its two episodes become the two rows.
			ListView list = (ListView) Host.musicTab("OWNER_BLOGTALK", "wellalortalk").findViewById(R.id.musicListView);
			Host.idleUntil(() -> list.getAdapter() != null);
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("Talk: Listener Calls", row(list, 0, R.id.titleTextView));
			assertEquals("70:00", row(list, 0, R.id.timeTextView));
		}
	}

	@Test
	public void aRefusedLoginAndAnUnknownUserEachEndInTheirErrorDialog() throws Exception {
		Path refusing = Files.createTempDirectory("hosts").resolve("hosts.properties");
		// Copies the data with client.secret altered, so the server refuses the app's credentials.
		Files.write(refusing, new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8)
				.replace("client.secret=", "client.secret=other-").getBytes(StandardCharsets.UTF_8));
		// Each case pairs a data file and a user name with the message expected in the final
		// dialog.
		Object[][] cases = { { refusing, "wellalor", "Failed to login to server. Please try again later." },
				{ DATA, "nobody", "Failed to retrieve tracks. Please try again later." } };
		for (Object[] c : cases) {
			// Resets again for each case, or the first case's FeedAccount would carry into the
			// second.
			Host.freshSingletons();
			try (HostsStandIn hosts = HostsStandIn.start((Path) c[0], KEYS)) {
				// Clears earlier dialogs so that the latest dialog belongs to this case only.
				ShadowAlertDialog.reset();
				MusicListingActivity music = Host.musicTab("OWNER_SOUNDCLOUD", (String) c[1]);
				// The progress dialog shows first; the wait ends at the first dialog of another
				// kind.
				Host.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
						&& ShadowAlertDialog.getLatestAlertDialog() != null);
				assertEquals(c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
				// The loading dialog must be dismissed once the error dialog appears.
				assertFalse(((Dialog) ReflectionHelpers.getField(music, "mLoadingDialog")).isShowing());
			}
		}
	}
}
