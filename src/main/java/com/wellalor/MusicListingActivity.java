/*
 * Shows a list of tracks from one of three sources picked from saved preferences: a SoundCloud
 * user, a BlogTalkRadio show's RSS feed, or any other music RSS feed. The choice and the loaded
 * data are kept in the shared FeedAccount singleton, so data already fetched is shown again
 * without another download until Refresh clears it. SoundCloud goes through three background tasks
 * in a row: login, resolving the profile URL to a user id, then fetching that user's tracks as
 * JSON. RSS feeds are downloaded and parsed into one map per item. Both paths end by filling the
 * ListView through MusicListingRowAdapter, and tapping a row stores the index and opens
 * MusicPlayerActivity.
 */
package com.wellalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.wellalor.FeedAccount.AccountType;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MusicListingActivity extends SherlockActivity implements OnItemClickListener {

	private ProgressDialog mLoadingDialog;

	/**
	 * Kept per activity so that onItemClick can write this screen's source back into FeedAccount
	 * before the player opens.
	 */
	private AccountType mFeedType;
	private String 		mArtistImageURL;
	private String  	mFeedURL;

	/**
	 * Created by the first MusicListingRowAdapter and reused by later adapters of this activity.
	 */
	private LayoutInflater inflater = null;

	private GoogleAnalytics mGaInstance;
	private Tracker 		myTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String sSoundCloud = prefs.getString("OWNER_SOUNDCLOUD", "");
		Log.v(this.getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);

		String sBlogTalk = prefs.getString("OWNER_BLOGTALK", "");
		Log.v(this.getClass().getSimpleName(), "BlogTalkRadio: " + sBlogTalk);

		String sMusicFeed = prefs.getString("OWNER_MUSICFEED", "");
		Log.v(this.getClass().getSimpleName(), "Music Feed: " + sMusicFeed);

		if (sSoundCloud != null && sSoundCloud.equals("") == false && sSoundCloud.equals("undefined") == false) {

			mFeedType = AccountType.AT_SOUNDCLOUD;
			mFeedURL = "http://soundcloud.com/" + sSoundCloud;

			FeedAccount.getInstance().setAcctType(AccountType.AT_SOUNDCLOUD);
			FeedAccount.getInstance().setScTrackListURL(mFeedURL);

		} else if (sBlogTalk != null && sBlogTalk.equals("") == false && sBlogTalk.equals("undefined") == false) {

			mFeedType = AccountType.AT_BLOGTALK;
			mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";

			FeedAccount.getInstance().setAcctType(AccountType.AT_BLOGTALK);
			FeedAccount.getInstance().setFeedURL(mFeedURL);

		} else if (sMusicFeed != null && sMusicFeed.equals("") == false && sMusicFeed.equals("undefined") == false) {

			mFeedType = AccountType.AT_MUSICFEED;
			mFeedURL = sMusicFeed;

			FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED);
			FeedAccount.getInstance().setFeedURL(mFeedURL);

		} else {

			// With no source set, FeedAccount's account type is left as it was; if it is still
			// null, the reload below is skipped and onResume tries the preferences again.
			new AlertDialog.Builder(this)
			.setTitle("Refresh Needed")
			.setMessage("Please click Refresh on the Main Tab and try again.")
			.setPositiveButton("OK", null)
			.show();
		}

		String sFeedTitle = getResources().getString(R.string.musictitle);
		// An empty musictitle resource falls back to the app name.
		if (sFeedTitle.equals("")) sFeedTitle = getResources().getString(R.string.app_name);

		FeedAccount.getInstance().setFeedTitle(sFeedTitle);

		Log.v(this.getClass().getSimpleName(), "Feed Type: " + FeedAccount.getInstance().getAcctType());

		// Setup View
		setContentView(R.layout.music_listing);
		setTitle("Music List");

		// Setup Loading Dialog
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setMessage("Loading...");
		mLoadingDialog.setCancelable(false);

		// Reload data
		if (FeedAccount.getInstance().getAcctType() != null) {
			reloadData();
		}

		mGaInstance = GoogleAnalytics.getInstance(this);
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));

		// Setup Refresh button
		final MusicListingActivity activity = this;
		ImageButton reloadButton = (ImageButton)findViewById(R.id.refreshButton);

		reloadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (FeedAccount.getInstance().getAcctType() == null) {

					new AlertDialog.Builder(activity)
					.setTitle("Refresh Needed")
					.setMessage("Please click Refresh on the Main Tab and try again.")
					.setPositiveButton("OK", null)
					.show();

				} else {

					// Clearing the cached list makes reloadData fetch again instead of redrawing
					// the cached data.
					switch (FeedAccount.getInstance().getAcctType()) {

						case AT_SOUNDCLOUD:
							FeedAccount.getInstance().setScTrackArray(null);
						break;

						case AT_BLOGTALK:
							FeedAccount.getInstance().setFeedItems(null);
						break;

						case AT_MUSICFEED:
							FeedAccount.getInstance().setFeedItems(null);
						break;

						default:
						break;
					}

					reloadData();
				}
			}
		});
	}

	@Override
	public void onStart() {

		super.onStart();

		myTracker.sendView(getResources().getString(R.string.app_name));
	}

	@Override
	public void onResume() {

		super.onResume();

		// Picks the source only while FeedAccount has none, for example when onCreate showed
		// "Refresh Needed" and the preferences were filled in later. The priority order is the
		// same as in onCreate, but here each branch starts the load itself.
		if (FeedAccount.getInstance().getAcctType() == null) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			String sSoundCloud = prefs.getString("OWNER_SOUNDCLOUD", "");
			Log.v(this.getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);

			String sBlogTalk = prefs.getString("OWNER_BLOGTALK", "");
			Log.v(this.getClass().getSimpleName(), "BlogTalkRadio: " + sBlogTalk);

			String sMusicFeed = prefs.getString("OWNER_MUSICFEED", "");
			Log.v(this.getClass().getSimpleName(), "Music Feed: " + sMusicFeed);

			if (sSoundCloud != null && sSoundCloud.equals("") == false && sSoundCloud.equals("undefined") == false) {

				mFeedType = AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/" + sSoundCloud;

				FeedAccount.getInstance().setAcctType(AccountType.AT_SOUNDCLOUD);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);

				reloadData();

			} else if (sBlogTalk != null && sBlogTalk.equals("") == false && sBlogTalk.equals("undefined") == false) {

				mFeedType = AccountType.AT_BLOGTALK;
				mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";

				FeedAccount.getInstance().setAcctType(AccountType.AT_BLOGTALK);
				FeedAccount.getInstance().setFeedURL(mFeedURL);

				reloadData();

			} else if (sMusicFeed != null && sMusicFeed.equals("") == false && sMusicFeed.equals("undefined") == false) {

				mFeedType = AccountType.AT_MUSICFEED;
				mFeedURL = sMusicFeed;

				FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED);
				FeedAccount.getInstance().setFeedURL(mFeedURL);

				reloadData();
			}
		}
	}

	/**
	 * Dispatches on FeedAccount's account type, which must not be null. Cached data is drawn
	 * straight away; otherwise a background load starts and the loading dialog is shown, and every
	 * success or error path of that load dismisses it.
	 */
	public void reloadData() {

		Log.v(this.getClass().getSimpleName(), "reloadData()");

		AccountType acctType = FeedAccount.getInstance().getAcctType();

		switch(acctType) {

			case AT_SOUNDCLOUD:

				if (FeedAccount.getInstance().getScTrackArray() == null) {

					// A token kept from an earlier login skips the login task and goes straight to
					// resolving the user id.
					if (FeedAccount.getInstance().getScToken() != null) // Check to see if we already have a token;
					{
						loginFinished(FeedAccount.getInstance().getScToken());

						// Loading dialog
						mLoadingDialog.show();
					}
					else
					{
						new LoginSoundCloudTask(this).execute();

						// Loading dialog
						mLoadingDialog.show();
					}
				} else {

					setTrackItems(FeedAccount.getInstance().getScTrackArray());
				}

			break;

			case AT_BLOGTALK:

				if (FeedAccount.getInstance().getFeedItems() == null) {

					Log.v(this.getClass().getSimpleName(), "BlogTalkRadio Feed URL: " + FeedAccount.getInstance().getFeedURL());
					new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL());

					// Loading dialog
					mLoadingDialog.show();

				} else {

					setFeedItems(FeedAccount.getInstance().getFeedItems(),
							 	 FeedAccount.getInstance().getFeedImageURL());
				}

			break;

			case AT_MUSICFEED:

				if (FeedAccount.getInstance().getFeedItems() == null) {

					Log.v(this.getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());
					new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL());

					// Loading dialog
					mLoadingDialog.show();

				} else {

					setFeedItems(FeedAccount.getInstance().getFeedItems(),
								 FeedAccount.getInstance().getFeedImageURL());
				}

			break;

			default:

				new AlertDialog.Builder(this)
				.setTitle("Refresh Needed")
				.setMessage("Please click Refresh on the Main Tab and try again.")
				.setPositiveButton("OK", null)
				.show();

			break;
		}
	}

	/**
	 * Sets the action bar title, the header text and the title stored in FeedAccount, which
	 * setTrackItems reads back on later loads.
	 */
	public void setFeedTitle(String title) {

		setTitle(title);

		TextView feedTitleTextView = (TextView)findViewById(R.id.feedTitleTextView);
		feedTitleTextView.setText(title);

		FeedAccount.getInstance().setFeedTitle(title);
	}

	/**
	 * A null token means the login failed. Otherwise the stored track list URL is resolved to a
	 * numeric user id, and that id builds the "/users/{id}/tracks" request whose JSON array
	 * reaches setTrackItems. Error callbacks can be called from a background thread, so they post
	 * their dialogs with runOnUiThread.
	 */
	public void loginFinished(Token scToken) {

		if (scToken == null) {

			new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("Failed to login to server. Please try again later.")
			.setPositiveButton("OK", null)
			.show();

			mLoadingDialog.dismiss();

		} else {

			final MusicListingActivity activity = this;

			new SoudCloudAPIResolveTask(new SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {

				public void resolveResult(long idNum) {

					// An id of zero or less is treated as a failed resolve.
					if (idNum <= 0) { // Error

						new AlertDialog.Builder(activity)
						.setTitle("Error")
						.setMessage("Failed to retrieve user ID. Please try again later.")
						.setPositiveButton("OK", null)
						.show();

						mLoadingDialog.dismiss();

					} else {

						new SoudCloudAPITask("/users/" + idNum + "/tracks", new SoudCloudAPITask.SoundCloudAPIDelegate() {

							public void requestResult(String json) {

								try {

									JSONArray trackArray = new JSONArray(json);
									activity.setTrackItems(trackArray);

								} catch (JSONException e) {

									// A body that is not a JSON array is routed to the same error
									// dialog as a failed request.
									requestError(e);
								}
							}

							public void requestError(Exception e) {

								activity.runOnUiThread(new Runnable() {

									public void run() {

										new AlertDialog.Builder(activity)
										.setTitle("Error")
										.setMessage("Failed to retrieve tracks. Please try again later.")
										.setPositiveButton("OK", null)
										.show();

										mLoadingDialog.dismiss();
									}
								});
							}

						}).execute();
					}

				}

				public void resolveError(Exception e) {

					activity.runOnUiThread(new Runnable() {

						public void run() {

							new AlertDialog.Builder(activity)
							.setTitle("Error")
							.setMessage("Failed to retrieve tracks. Please try again later.")
							.setPositiveButton("OK", null)
							.show();

							mLoadingDialog.dismiss();
						}
					});
				}

			}).execute(FeedAccount.getInstance().getScTrackListURL());

			// Loading dialog
			mLoadingDialog.show();
		}
	}

	/**
	 * A null array shows the error dialog. Otherwise three parallel arrays of title, artwork URL
	 * and duration text are built, one entry per track. The first track's user avatar becomes the
	 * header image, and it is also the fallback artwork for rows without their own.
	 */
	public void setTrackItems(JSONArray trackArray) {

		if (trackArray == null) {

			final MusicListingActivity activity = this;

			runOnUiThread(new Runnable() {

				public void run() {

					new AlertDialog.Builder(activity)
					.setTitle("Error")
					.setMessage("Failed to retrieve tracks. Please try again later.")
					.setPositiveButton("OK", null)
					.show();

					mLoadingDialog.dismiss();
				}
			});

		} else {

			setFeedTitle(FeedAccount.getInstance().getFeedTitle());

			FeedAccount.getInstance().setScTrackArray(trackArray);

			int numItems = trackArray.length();
			String[] titleArray 	= new String[numItems];
			String[] imageURLArray 	= new String[numItems];
			String[] timeTextArray 	= new String[numItems];

			try {

				if (numItems > 0) {

					// Set image for artist profile pic
					ImageView albumImage = (ImageView)findViewById(R.id.feedImageView);
					// getView reads this field for rows whose artwork is missing.
					mArtistImageURL = trackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");

					new DownloadImageTask(albumImage, new DownloadImageTask.DownloadImageDelegate() {

						public void imageDownloadFinished(ImageView imgView, Bitmap img) {

							// The first measured height is stored in a static field and reused
							// later, so the header image keeps the same square size on later
							// loads, after its layout params have already been replaced.
							int height = 0;
							if (feedImageViewHeight > 0)
							{
								height = feedImageViewHeight;
							}
							else
							{
								height = imgView.getMeasuredHeight();
								feedImageViewHeight = height;
							}

							imgView.setImageBitmap(img);
							imgView.setScaleType(ScaleType.FIT_XY);
							// Width and height both take the same value, which makes the image
							// square.
							imgView.setLayoutParams(new RelativeLayout.LayoutParams(height, height));
						}

					}).execute(trackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url"));
				}

				for (int i = 0; i < numItems; i++) {

					JSONObject track = trackArray.getJSONObject(i);

					titleArray[i] 	= track.getString("title");
					imageURLArray[i] = track.getString("artwork_url");

					try {

						// Format time text
						int duration = track.getInt("duration");
						// Duration is in milliseconds, so 185000 gives 185 seconds, 3 minutes and
						// 5 seconds, shown as "3:05".
						long seconds = (duration / 1000) % 60;
						long minutes = (duration / 1000) / 60;
						String secondsStr = (seconds < 10) ? "0" + seconds : "" + seconds;
						timeTextArray[i] = minutes + ":" + secondsStr;

					} catch (Exception e) {

						// A missing or non-numeric duration shows the error dialog and dismisses
						// loading, but the loop goes on and that row's time text stays null.
						final MusicListingActivity activity = this;

						runOnUiThread(new Runnable() {

							public void run() {

								new AlertDialog.Builder(activity)
								.setTitle("Error")
								.setMessage("Failed to retrieve tracks. Please try again later.")
								.setPositiveButton("OK", null)
								.show();

								mLoadingDialog.dismiss();
							}
						});
					}
				}

			} catch (JSONException e) {

				final MusicListingActivity activity = this;

				runOnUiThread(new Runnable() {

					public void run() {

						new AlertDialog.Builder(activity)
						.setTitle("Error")
						.setMessage("Failed to retrieve tracks. Please try again later.")
						.setPositiveButton("OK", null)
						.show();

						mLoadingDialog.dismiss();
					}
				});

				// A track without a title or artwork field stops here, before any list is built.
				return;
			}

			MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray);
			ListView musicListView = (ListView)findViewById(R.id.musicListView);
			musicListView.setAdapter(adapter);
			musicListView.setOnItemClickListener(this);

			mLoadingDialog.dismiss();

			FeedAccount.getInstance().setScTrackArray(trackArray);
		}
	}


	/**
	 * Shared by every instance in the process; -1 means no height has been measured yet.
	 */
	private static int feedImageViewHeight = -1;


	/**
	 * Caches the items and channel image in FeedAccount for reuse, loads the channel image into
	 * the header, then builds the row arrays. A null list means the download or parse failed.
	 */
	public void setFeedItems(List<Map<String, String>> items, String feedImageURL) {

		if (items != null) {

			FeedAccount.getInstance().setFeedItems(items);
			FeedAccount.getInstance().setFeedImageURL(feedImageURL);

			// Set artist image
			ImageView albumImage = (ImageView)findViewById(R.id.feedImageView);
			new DownloadImageTask(albumImage, new DownloadImageTask.DownloadImageDelegate() {

				public void imageDownloadFinished(ImageView imgView, Bitmap img) {

					if (img != null) {

						imgView.setImageBitmap(img);
						imgView.setScaleType(ScaleType.FIT_XY);

						// Unlike the SoundCloud path, the height is measured again each time
						// rather than read from feedImageViewHeight.
						int height = imgView.getMeasuredHeight();
						imgView.setLayoutParams(new RelativeLayout.LayoutParams(height, height));
					}
				}
			}).execute(feedImageURL);

			// Parse data
			int numItems = items.size();
			String[] titleArray 	 = new String[numItems];
			String[] imageURLArray 	 = new String[numItems];
			String[] timeTextArray 	 = new String[numItems];


			//BlogTalk has iTunes time hh:mm:ss
			//Podomatic has time in total seconds only
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

			for (int i = 0; i < numItems; i++) {

				// Each item
				Map<String, String> item = items.get(i);

				titleArray[i] = item.get("title");

				// Key built by DownloadRSSTask from the item's itunes:image href attribute; the
				// channel image is used when the item has none.
				String sImageTemp = item.get("itunes:image:href");

				if (sImageTemp == null)
					sImageTemp = feedImageURL;

				if (sImageTemp != null) {
					// Swaps a size token in the URL, so ".../1400x1400.jpg" becomes
					// ".../320x240.jpg".
					sImageTemp = sImageTemp.replace("1400x1400","320x240");
					imageURLArray[i] = sImageTemp;
				}

				try {

					String sTime = item.get("itunes:duration");

					if (sTime != null)
					{
						// Feeds from these hosts give the duration in whole seconds. For "125":
						// minutes are 125 / 60 = 2, leftover seconds are 125 - 120 = 5, shown as
						// "2:05". A value such as "125.5" fails Integer.parseInt and ends in the
						// catch below.
						if (FeedAccount.getInstance().getFeedURL().contains("podomatic") ||
							FeedAccount.getInstance().getFeedURL().contains("spreaker")) //Podomatic stores only the total seconds
						{
							int iMins = Integer.parseInt(sTime);

							//Convert total to minutes
							iMins = iMins / 60;

							float fSec = Float.parseFloat(sTime);

							//Get total minutes as seconds
							fSec = iMins * 60;

							//Get remaining seconds in float
							fSec = Float.parseFloat(sTime) - fSec;

							fSec = Math.round(fSec);

							timeTextArray[i] = (iMins + ":" + (fSec < 10 ? "0" + (int)fSec : (int)fSec));
						}
						else //BlogTalk
						{
							// Other feeds give hh:mm:ss, and hours are folded into minutes, so
							// "01:02:03" gives 62 minutes and 3 seconds, shown as "62:03".
							Date date = formatter.parse(sTime);
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);

							int seconds = cal.get(Calendar.SECOND) % 60;
							int minutes = cal.get(Calendar.MINUTE) + cal.get(Calendar.HOUR_OF_DAY) * 60;

							timeTextArray[i] = (minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
						}
					}

				} catch (Exception e) {

					// Any parse failure leaves an empty time; an item with no duration tag leaves
					// it null.
					timeTextArray[i] = "";
				}
			}

			// Load music listing
			MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray);
			ListView musicListView = (ListView)findViewById(R.id.musicListView);
			musicListView.setAdapter(adapter);
			musicListView.setOnItemClickListener(this);

			mLoadingDialog.dismiss();

		} else {

			final MusicListingActivity activity = this;

			runOnUiThread(new Runnable() {

				public void run() {

					new AlertDialog.Builder(activity)
					.setTitle("Error")
					.setMessage("Failed to retrieve tracks. Please try again later.")
					.setPositiveButton("OK", null)
					.show();

					mLoadingDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Writes this activity's source type and URL back into FeedAccount, stores the tapped position
	 * as the selection index, then opens the player, which reads the selection from FeedAccount.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		if (mFeedType == AccountType.AT_SOUNDCLOUD) {

			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (if): " + mFeedType);

			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setScTrackListURL(mFeedURL);

		} else {

			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);

			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setFeedURL(mFeedURL);
		}

		FeedAccount.getInstance().setSelectionIndex(position);

		// Load music player
		Intent intent = new Intent(MusicListingActivity.this, MusicPlayerActivity.class)
		.putExtra("accttype", "");

		startActivity(intent);
	}

	/**
	 * Downloads the whole feed into a string and walks it with XmlPullParser. Namespace processing
	 * is off, so prefixed tags arrive under full names such as "itunes:image". Each item becomes a
	 * map of child tag text and "tag:attribute" values, and items without a media URL are dropped.
	 * The channel title and image are taken from tags outside any item.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {

		private MusicListingActivity activity;
		private String title;
		private String feedImageURL;

		public DownloadRSSTask(MusicListingActivity activity) {

			this.activity = activity;
			this.title = null;
			this.feedImageURL = null;
		}

		protected List<Map<String, String>> doInBackground(String... urls) {

			String rssURL = urls[0];
			String feedStr = "";
			List<Map<String, String>> items = null;

			// A non-empty musictitle resource wins; the feed's own title is read only when it is
			// empty.
			title = getResources().getString(R.string.musictitle);
			if (title == null) title = "";

			try {

				// Download the whole feed
				BufferedReader in = new BufferedReader(new InputStreamReader(new URL(rssURL).openStream()));
				String str;

				try {
					while ((str = in.readLine()) != null) {

						feedStr += str + "\n";
					}
				} finally {
					in.close();
				}

				// BlogTalk feeds have a leading character to skip
				String xml;
				if (FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK) {

					// An empty download makes substring(1) throw, which the catch below turns into
					// a null result.
					xml = feedStr.substring(1);

				} else {

					xml = feedStr;
				}

				Map<String, String> currentItem = null;

				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(new StringReader(xml));

				int eventType = parser.getEventType();
				String lastName = "";

				while (eventType != XmlPullParser.END_DOCUMENT) {

					String name = parser.getName();

					switch (eventType) {

						case XmlPullParser.START_DOCUMENT:

							// START_DOCUMENT is the first event, so the list exists before any
							// item can be added.
							items = new ArrayList<Map<String, String>>();

						break;

						case XmlPullParser.START_TAG:

							// Store attributes as "tag:attribute"
							if (currentItem != null) {

								// Attributes are stored as "tag:attribute", so <itunes:image
								// href="x"> inside an item is stored under "itunes:image:href",
								// the key setFeedItems reads.
								for (int i = 0; i < parser.getAttributeCount(); i++) {

									String attrib = parser.getAttributeName(i);
									String value = parser.getAttributeValue(null, attrib);
									currentItem.put(name + ":" + attrib, value);
								}
							}

							// Channel title
							if (title.equals("") && name.equalsIgnoreCase("title") && currentItem == null) {

								// Only the first title outside an item is taken, because title
								// stops being empty once it is set.
								title = parser.nextText();
							}

							// Channel image
							if (name.equalsIgnoreCase("itunes:image") && currentItem == null) {

								String sImageTemp = parser.getAttributeValue(null, "href");

								if (sImageTemp != null) {
									sImageTemp = sImageTemp.replace("1400x1400","320x240");
									feedImageURL = sImageTemp;
								}
							}

							if (name.equalsIgnoreCase("item") && currentItem == null) {

								currentItem = new HashMap<String, String>();
							}

							// The first media:content or enclosure URL in an item wins, since
							// neither branch overwrites an existing media:url.
							if (currentItem != null && name.equalsIgnoreCase("media:content") && !currentItem.containsKey("media:url")) {

								currentItem.put("media:url", parser.getAttributeValue(null, "url"));
								Log.v(this.getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
							}

							if (currentItem != null && name.equalsIgnoreCase("enclosure") && !currentItem.containsKey("media:url")) {

								currentItem.put("media:url", parser.getAttributeValue(null, "url"));
								Log.v(this.getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
							}

						break;

						case XmlPullParser.END_TAG:

							if (currentItem != null) {

								for (int i = 0; i < parser.getAttributeCount(); i++) {

									String attrib = parser.getAttributeName(i);
									String value = parser.getAttributeValue(null, attrib);
									currentItem.put(lastName + ":" + attrib, value);
								}
							}

							// Keep only items that have media
							if (name.equalsIgnoreCase("item") && currentItem != null) {

								// For example, an item with a title but no media:content or
								// enclosure is discarded.
								if (currentItem.containsKey("media:url")) {

									items.add(currentItem);
								}

								currentItem = null;
							}

						break;

						case XmlPullParser.TEXT:

							// getName() is null on text events and that null is copied into
							// lastName, so text is stored only when the event just before it was a
							// tag, under that tag's name: <title>Foo</title> stores "title" as
							// "Foo".
							if (lastName != null && currentItem != null && !parser.isWhitespace()) {

								currentItem.put(lastName, parser.getText());
							}

						break;

						case XmlPullParser.IGNORABLE_WHITESPACE:
						break;

						default:
						break;
					}

					lastName = name;
					eventType = parser.next();
				}

				return items;

			} catch (Exception e) {

				e.printStackTrace();
				// Any download or parse failure is logged and yields null, which setFeedItems
				// shows as an error.
				items = null;
			}

			return items;
		}

		/**
		 * Runs on the UI thread. The items go to setFeedItems first, then the title falls back to
		 * the app name and the " Blog Talk Radio Feed" suffix after a bar is removed before
		 * display.
		 */
		protected void onPostExecute(List<Map<String, String>> items) {

			activity.setFeedItems(items, feedImageURL);

			if (title == null || title.equals("")) {

				title = getResources().getString(R.string.app_name);
			}

			title = title.replace("| Blog Talk Radio Feed", "");

			activity.setFeedTitle(title);
		}
	}

	/**
	 * Sends the fixed request string through FeedAccount.preformRequest; the execute arguments are
	 * ignored. On IOException requestError runs on the background thread and the null result skips
	 * requestResult, so a failure reaches only one callback. A null result without an exception
	 * reaches neither.
	 */
	public static class SoudCloudAPITask  extends AsyncTask<String, Void, String> {

		public static interface SoundCloudAPIDelegate {

			public abstract void requestResult(String json);
			public abstract void requestError(Exception e);
		}

		private String 				request;
		private SoundCloudAPIDelegate delegate;

		public SoudCloudAPITask(String request, SoundCloudAPIDelegate delegate) {

			this.request = request;
			this.delegate = delegate;
		}

		protected String doInBackground(String... urls) {

			String json = null;

			try {

				json = FeedAccount.getInstance().preformRequest(request);

			} catch (IOException e) {

				delegate.requestError(e);
			}

			return json;
		}

		protected void onPostExecute(String json) {

			if (json != null) {

				delegate.requestResult(json);
			}
		}
	}

	/**
	 * Resolves the URL passed to execute into a numeric user id. On IOException resolveError runs
	 * on the background thread and null is returned, so resolveResult is skipped.
	 */
	public static class SoudCloudAPIResolveTask  extends AsyncTask<String, Void, Long> {

		public static interface SoundCloudAPIResolveDelegate {

			public abstract void resolveResult(long idNum);
			public abstract void resolveError(Exception e);
		}

		private SoundCloudAPIResolveDelegate delegate;

		public SoudCloudAPIResolveTask(SoundCloudAPIResolveDelegate delegate) {

			this.delegate = delegate;
		}

		protected Long doInBackground(String... urls) {

			long idNum = 0;

			try {

				idNum = FeedAccount.getInstance().preformResolve(urls[0]);

			} catch (IOException e) {

				delegate.resolveError(e);

				return null;
			}

			return idNum;
		}

		protected void onPostExecute(Long idNum) {

			if (idNum != null) {

				delegate.resolveResult(idNum);
			}
		}
	}

	/**
	 * Logs in through FeedAccount and then reads the token it stored. An IOException returns null,
	 * which loginFinished reports as a failed login.
	 */
	public class LoginSoundCloudTask extends AsyncTask<String, Void, Token> {

		private MusicListingActivity activity;

		public LoginSoundCloudTask(MusicListingActivity activity) {

	    	this.activity = activity;
	    }

		protected Token doInBackground(String... urls) {

			Token scToken = null;

			try {

				FeedAccount.getInstance().loginSoundCloud();

			} catch (IOException e) {

				return scToken;
			}

			scToken = FeedAccount.getInstance().getScToken();

			return scToken;
		}

		protected void onPostExecute(Token scToken) {

			activity.loginFinished(scToken);
		}
	}

	/**
	 * Draws rows from three parallel arrays indexed by list position; the row count is the length
	 * of the title array.
	 */
	public class MusicListingRowAdapter extends BaseAdapter {

		private Activity activity;
		private String[] titleArray;
		private String[] imageURLArray;
		private String[] timeTextArray;

		public MusicListingRowAdapter(Activity activity, String[] titleArray,
														 String[] imageURLArray,
														 String[] timeTextArray) {
			this.activity 	   	 = activity;
			this.titleArray    	 = titleArray;
			this.imageURLArray 	 = imageURLArray;
			this.timeTextArray = timeTextArray;

			if (inflater == null) {

				inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		public int getCount() {

			return titleArray.length;
		}

		public Object getItem(int position) {

			return position;
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;

			// A recycled row view is reused, and a new one is inflated only when none is given.
			if (convertView == null) {

				vi  = inflater.inflate(R.layout.music_listing_row, null);
			}

			TextView title = (TextView)vi.findViewById(R.id.titleTextView);
			title.setText(titleArray[position]);

			// Set default image
			ImageView albumImage = (ImageView)vi.findViewById(R.id.albumImageView);
			// The default image is set first so a recycled row does not keep the previous row's
			// art while the new image downloads.
			albumImage.setImageResource(R.drawable.default_album);

			TextView timeTextView = (TextView)vi.findViewById(R.id.timeTextView);
			timeTextView.setText(timeTextArray[position]);

			// org.json turns a JSON null into the string "null", so both forms count as missing
			// artwork. The artist avatar is then written back into the array, so later calls for
			// this row use it directly.
			if (imageURLArray[position] == null ||
				imageURLArray[position].equals("null") == true) {

				imageURLArray[position] = mArtistImageURL;
			}

			// A new download task starts on every getView call for the row.
			new DownloadImageTask(albumImage).execute(imageURLArray[position]);

			return vi;
	    }
	}
}
