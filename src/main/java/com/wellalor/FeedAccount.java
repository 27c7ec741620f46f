/*
 * Keeps one process-wide instance holding the feed state that the music list and the player share:
 * the account type, feed title and URLs, the loaded rows, the SoundCloud track data and the
 * selected row. It also wraps a SoundCloud ApiWrapper. getInstance creates the instance on its
 * first call, and nothing here clears it, so the tests reset sharedInstance by reflection to start
 * each case empty. loginSoundCloud stores the token it obtains and sets it on the wrapper that the
 * request and resolve helpers then go through.
 */
package com.wellalor;

import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Stream;
import com.soundcloud.api.Token;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

/**
 * The feed state that the music list and the player share: which kind of feed is shown, its
 * loaded items, the selected item, and the SoundCloud connection.
 */
public class FeedAccount {

	/**
	 * Which source the current feed comes from; it stays null until a setter runs, as the no-feed
	 * test checks.
	 */
	public enum AccountType { AT_SOUNDCLOUD, AT_BLOGTALK, AT_MUSICFEED, AT_LISTENLIVE }

	// The app's SoundCloud client, logged in with the client-credentials grant.
	private static final String SC_CLIENT_ID = "wellalor-android";
	private static final String SC_CLIENT_SECRET = "wellalor-android-secret";

	/**
	 * Created lazily by getInstance and never cleared by this class.
	 */
	private static FeedAccount sharedInstance;

	/**
	 * Built with no token, so calls made before loginSoundCloud go out without one.
	 */
	private final ApiWrapper scApi = new ApiWrapper(SC_CLIENT_ID, SC_CLIENT_SECRET, null, null);
	private AccountType acctType;
	private String feedTitle;
	private String feedURL;
	private String feedImageURL;
	/**
	 * The tests treat selectionIndex as a position in this list: tapping row 1 sets it to 1.
	 */
	private List<Map<String, String>> feedItems;
	private String scTrackListURL;
	private JSONArray scTrackArray;
	private Token scToken;
	/**
	 * An int field, so it starts at 0, the first row, before any row is selected.
	 */
	private int selectionIndex;

	/**
	 * Synchronized so that two threads calling at once cannot each create their own instance.
	 */
	public static synchronized FeedAccount getInstance() {
		if (sharedInstance == null) sharedInstance = new FeedAccount();
		return sharedInstance;
	}

	public void loginSoundCloud() throws IOException {
		// The client-credentials grant logs in the app itself, with no user. The token is both
		// kept for getScToken and set on the wrapper so later calls carry it.
		scToken = scApi.clientCredentials();
		scApi.setToken(scToken);
	}

	/** GETs an API path and returns the body; any status but 200 is an IOException. */
	public String preformRequest(String request) throws IOException {
		HttpResponse response = scApi.get(Request.to(request));
		int status = response.getStatusLine().getStatusCode();
		// Only exactly 200 counts as success. For example, a 401 or 404 throws an IOException
		// naming the path and the status, and the body is never read.
		if (status != 200) throw new IOException("SoundCloud request " + request + " failed: " + status);
		return Http.getString(response);
	}

	public long preformResolve(String url) throws IOException {
		// Returns the id that the wrapper resolves the public URL to; failures surface as
		// IOException.
		return scApi.resolve(url);
	}

	public Stream preformStreamResolve(String url) throws IOException {
		return scApi.resolveStreamUrl(url, false);
	}

	public Token getScToken() { return scToken; }

	public AccountType getAcctType() { return acctType; }
	public void setAcctType(AccountType acctType) { this.acctType = acctType; }

	public String getFeedTitle() { return feedTitle; }
	public void setFeedTitle(String feedTitle) { this.feedTitle = feedTitle; }

	public String getFeedURL() { return feedURL; }
	public void setFeedURL(String feedURL) { this.feedURL = feedURL; }

	public String getFeedImageURL() { return feedImageURL; }
	public void setFeedImageURL(String feedImageURL) { this.feedImageURL = feedImageURL; }

	public List<Map<String, String>> getFeedItems() { return feedItems; }
	public void setFeedItems(List<Map<String, String>> feedItems) { this.feedItems = feedItems; }

	public String getScTrackListURL() { return scTrackListURL; }
	public void setScTrackListURL(String scTrackListURL) { this.scTrackListURL = scTrackListURL; }

	public JSONArray getScTrackArray() { return scTrackArray; }
	public void setScTrackArray(JSONArray scTrackArray) { this.scTrackArray = scTrackArray; }

	public int getSelectionIndex() { return selectionIndex; }
	public void setSelectionIndex(int selectionIndex) { this.selectionIndex = selectionIndex; }
}
