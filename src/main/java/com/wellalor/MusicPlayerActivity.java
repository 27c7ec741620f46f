/*
 * Plays one selected item from the shared FeedAccount, whether a feed entry, a SoundCloud track or
 * a live stream, through MediaPlayerService, which owns the MediaPlayer. onCreate binds the
 * service, registers this activity as its delegate and calls loadCurrentTrack. That method fills
 * the views and starts loading unless the selection is already playing or paused. The service then
 * calls back to drive the loading dialog, the play icon, the notification and the seek bar, and to
 * advance when a track ends. Navigation reads and writes FeedAccount's selection index, and the
 * static repeat flag decides whether the list ends wrap.
 */
package com.wellalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.wellalor.FeedAccount.AccountType;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.soundcloud.api.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the service's delegate interface, so MediaPlayerService can push loading, playing,
 * paused, progress, duration, ended, error and stopped events back to this screen.
 */
public class MusicPlayerActivity extends SherlockActivity
	implements MediaPlayerService.MediaPlayerServiceDelegate
{
	/**
	 * One ID is shared by the notify call in trackStartedPlaying and by every cancel call, so
	 * posting again replaces the single ongoing notification instead of stacking new ones.
	 */
	public static final int NOTIFICATION_ID = 10;
	
	private GoogleAnalytics mGaInstance;
    private Tracker myTracker;
    /**
     * Recreated on each loadCurrentTrack call; updateSeekBarProgress posts its once-a-second
     * refresh through whichever instance the field holds at that moment.
     */
    private Handler handler;
    /**
     * Created once in onCreate and not cancelable, so only trackStartedPlaying, trackError or an
     * error branch in loadCurrentTrack can close it.
     */
    private ProgressDialog loadingDialog;
    /**
     * The link that the email, text, tweet and Facebook shares carry. loadCurrentTrack sets it per
     * item: the feed item's guid, the SoundCloud permalink_url, or the site resource for a live
     * stream.
     */
    private String sPermalink;
    /**
     * Read from the default shared preferences in onCreate; the Twitter share replaces an empty or
     * undefined value with the twitter string resource.
     */
    private String sTwitter;
    /**
     * Static, so every instance of the activity shares this flag; onCreate resets it to false.
     * nextTrack, previousTrack, updatePreviousForwardButtons and trackEndedPlaying all read it to
     * decide whether the first and last items wrap around.
     */
    private static boolean repeat;
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneCallListener;
    /**
     * The account type is captured once in onCreate, after any switch to live mode; the play
     * button's listener tests this copy rather than reading FeedAccount again.
     */
    private FeedAccount.AccountType mFeedType;
    
    // Ads
    private AdView adView;
    /**
     * onCreate creates only one of adViewMM and adView, chosen by the prefix of the publisher ID.
     */
    private MMAdView adViewMM;
    /**
     * Null unless the mm ad path ran; onResume and onPause forward to it only when it is set.
     */
    private RefreshHandler mmHandler;
    
    /**
     * Candidate ad sizes in density-independent pixels. canFit tries them in onCreate, widest
     * first; the 320 by 50 banner is the fallback when neither wider size fits.
     */
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    
    private static final int MED_BANNER_WIDTH = 480;
    private static final int MED_BANNER_HEIGHT = 60;
    
    private static final int BANNER_AD_WIDTH = 320;
    private static final int BANNER_AD_HEIGHT = 50;
    
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
    	// The launch extra is read before anything else, so a switch to live mode is in place
    	// before the mFeedType snapshot and the layout choice below.
    	String sExtraAcctType = this.getIntent().getExtras().getString("accttype");

    	if (sExtraAcctType != null) {
    		Log.i(getClass().getSimpleName(), "Extra: " + sExtraAcctType);

    		// The switch to live happens only when the listenlive resource is non-empty; otherwise
    		// the previous account type stays and the screen opens for that. Setting the service's
    		// track index to -1 marks it as not on a list item, which trackEndedPlaying checks
    		// before advancing.
    		if (sExtraAcctType.equals("listenlive")) {
    			// Make sure station has a listen live URL
    			if (!getResources().getString(R.string.listenlive).equals("")) {
    				FeedAccount.getInstance().setAcctType(AccountType.AT_LISTENLIVE);
    				FeedAccount.getInstance().setFeedTitle(getResources().getString(R.string.listenlivetitle));
    				MediaPlayerService.getInstance().setTrackIndex(-1);
    			}
    		}
    	}

    	Log.i(getClass().getSimpleName(), "Account Type: " + FeedAccount.getInstance().getAcctType());
    	// Taken after the live check above, so the play button sees AT_LISTENLIVE whenever the
    	// extra switched modes.
    	mFeedType = FeedAccount.getInstance().getAcctType();
        super.onCreate(savedInstanceState);

        // Register for phone call events
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Pauses playback for a ringing or outgoing call and resumes it afterwards, but only if it
        // was playing when the call began. A track the user had already paused therefore stays
        // paused.
        mPhoneCallListener = new PhoneStateListener() {
        	// Set while ringing, so the OFFHOOK that follows an answered incoming call is not
        	// treated as a second reason to pause.
        	private boolean mIncommingCall = false;
        	// Records whether pauseIfNeeded actually paused, so resumeIfNeeded toggles back only
        	// playback that this listener stopped.
        	private boolean mShouldResume = false;
        	
        	@Override
        	public void onCallStateChanged(int state, String incomingNumber) {
        		Log.d("PhoneStateListener", "Call from " + incomingNumber + ": " + state);
        		switch (state)
        		{
	        		// Idle ends any call; the flag is cleared first so the next OFFHOOK is judged
	        		// afresh as a possible outgoing call.
	        		case TelephonyManager.CALL_STATE_IDLE:
	        			mIncommingCall = false;
	        			resumeIfNeeded();
	        			break;
	        		case TelephonyManager.CALL_STATE_RINGING:
	        			// -- Incomming call --
	        			mIncommingCall = true;
	        			pauseIfNeeded();
	        			break;
	        		case TelephonyManager.CALL_STATE_OFFHOOK:
	        			// No incoming call means this event is triggered by an
	        			// outgoing call
	        			if (!mIncommingCall)
	        				pauseIfNeeded();
	        			break;
        		}
        	}
        	
        	private void pauseIfNeeded() {
        		// Example: if the track is playing when the phone rings, this sets true and
        		// toggles to paused. If it was already paused, this leaves false and does nothing,
        		// so the idle event will not start playback.
        		mShouldResume = MediaPlayerService.getInstance().getMediaPlayer().isPlaying();
        		Log.i(getClass().getSimpleName(), "pauseIfNeeded: " + mShouldResume);
        		
        		if (mShouldResume) {
        	        // Handle pause/play
        			MediaPlayerService.getInstance().togglePlayPause();
    			}
        	}
        	
        	private void resumeIfNeeded() {
        		Log.i(getClass().getSimpleName(), "resumeIfNeeded: " + mShouldResume);
        		
        		if (mShouldResume) {
        			// Cleared before toggling, so repeated idle events resume playback at most
        			// once per pause.
        			mShouldResume = false;
        	        // Handle pause/play
        			MediaPlayerService.getInstance().togglePlayPause();
        		}
        	}
        };
        // Paired with the LISTEN_NONE call in onDestroy, which stops these callbacks when the
        // activity is torn down.
        mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Binds through the service's shared connection object; onDestroy unbinds with that same
        // connection, and only when the service's mBound flag is set.
        bindService(MediaPlayerService.createIntent(this), MediaPlayerService.mConnection, Context.BIND_AUTO_CREATE);
        
        // Live mode uses its own layout and skips the action bar setup; every other type gets the
        // up button and the music player layout. Later code looks up the same view ids in both
        // layouts.
        if (FeedAccount.getInstance().getAcctType() == AccountType.AT_LISTENLIVE) {
            setContentView(R.layout.listen_live);
        }
        else {       
	        ActionBar actionBar = getSupportActionBar();
	        
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        setTitle(R.string.tabMusic);
	        
	        setContentView(R.layout.music_player);
        }
        
        // Must exist before loadCurrentTrack below, which shows it when a new track begins
        // loading.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("Loading...");

        // Google Analytics
		mGaInstance = GoogleAnalytics.getInstance(this);
        myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		
		// The delegate is registered before loadCurrentTrack, so the service's loading and playing
		// callbacks for this track reach this activity.
		MediaPlayerService.getInstance().setDelegate(this);
		repeat = false;
		loadCurrentTrack();
		
    	// Banner ads
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The value decides the ad: a zero or empty ID shows none. An ID starting with mm uses the
        // Millennial Media view, and any other ID loads a smart banner through AdView.
        String sZoneID = sharedPref.getString("AdPublisherID", "");
        sTwitter = sharedPref.getString("OWNER_TWITTER", "");
        
		Log.i(getClass().getSimpleName(), "Zone ID: " + sZoneID);
		Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
		
		// Ads are skipped entirely when the bOverrideAd resource is Y.
		if (!getResources().getString(R.string.bOverrideAd).equals("Y")) {
			if (!sZoneID.equals("0")) {
				if (!sZoneID.equals("")) {
					Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
					if (sZoneID.startsWith("mm")) {
						Log.i(getClass().getSimpleName(), "Load Millennial Media");
						adViewMM = new MMAdView(this);
						// Strips the mm marker and uses the rest as the placement ID; replace
						// removes every occurrence of mm, not just the leading one.
						String sZoneIDalt = sZoneID.replace("mm", "");
						adViewMM.setApid(sZoneIDalt);
						adViewMM.setId(MMSDK.getDefaultAdId());
						
						int placementWidth = BANNER_AD_WIDTH;
						int placementHeight = BANNER_AD_HEIGHT;
						
						// Picks the widest size that fits the screen. Example: at density 2.0 on a
						// 1080-pixel-wide screen, 728dp is 1456 px and does not fit, while 480dp
						// is 960 px and does, giving 480 by 60.
						if (canFit(IAB_LEADERBOARD_WIDTH)) {
							placementWidth = IAB_LEADERBOARD_WIDTH;
							placementHeight = IAB_LEADERBOARD_HEIGHT;
						}
						else if (canFit(MED_BANNER_WIDTH)) {
							placementWidth = MED_BANNER_WIDTH;
							placementHeight = MED_BANNER_HEIGHT;
						}
						
						adViewMM.setWidth(placementWidth);
						adViewMM.setHeight(placementHeight);
						
						Log.i(getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);
						// The ad view is given the chosen size in dp, while the layout params need
						// it converted to pixels for this screen's density.
						int layoutWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
						int layoutHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
						// Both ad paths add their view to this admobMusic container, so it must
						// exist in each layout.
						RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(R.id.admobMusic);
		
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
		            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		            	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		            	adRelativeLayout.addView(adViewMM, layoutParams);
		            	
		            	Map<String, String> metaData = new HashMap<String, String>();
		                // The description string resource is passed as targeting keywords with the
		                // ad request.
		                metaData.put("keywords", getResources().getString(R.string.description));
		                
		                MMRequest request = new MMRequest();
		                request.setMetaValues(metaData);
		                adViewMM.setMMRequest(request);
		                
		                adViewMM.setListener(new AdListener(adRelativeLayout, layoutHeight));
		                adViewMM.getAd();
		                // mmHandler wraps this ad view so that onResume and onPause can drive its
		                // refresh.
		                mmHandler = new RefreshHandler(adViewMM);
					}
					else {
						// The smart banner is sized by the ad library and added to the same
						// container with default layout params.
						adView = new AdView(this, AdSize.SMART_BANNER, sZoneID);
						
						RelativeLayout layout = (RelativeLayout)findViewById(R.id.admobMusic);
						layout.addView(adView);
						AdRequest adRequest = new AdRequest();
						adView.loadAd(adRequest);
					}
				}
			}
		}

    }

    /**
     * Converts a dp width to pixels with the current display density and compares it with the
     * screen width in pixels; returns true when the ad is no wider than the screen.
     */
    protected boolean canFit(int adWidth) {
    	int adWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
    	
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	
    	return (metrics.widthPixels >= adWidthPx);
	}

	/**
	 * Fills the views for the item at FeedAccount's selection index, then either starts loading it
	 * or attaches to playback already in progress. If the service reports the selection is neither
	 * playing nor paused, it shows the loading dialog and hands the URL to loadTrackURL. Otherwise
	 * it only refreshes the views and resumes or keeps updating. Either way it then wires the
	 * buttons and sets up Buy or Download for the item.
	 */
	public void loadCurrentTrack() {
    	final int selectionIndex = FeedAccount.getInstance().getSelectionIndex();

    	// A fresh Handler on the UI thread; updateSeekBarProgress posts its next refresh through
    	// this field.
    	handler = new Handler();
        if ((MediaPlayerService.getInstance().isCurrentSelectionPlaying() == false) &&
        	(MediaPlayerService.getInstance().isCurrentSelectionPaused() == false))
        {
        	// Shown here and dismissed by trackStartedPlaying or by any error branch below.
        	loadingDialog.show();
        	
        	switch (FeedAccount.getInstance().getAcctType()) {
            	// Feed items are string maps keyed by element name, such as title, pubDate,
            	// media:url and itunes:duration.
            	case AT_MUSICFEED:
                case AT_BLOGTALK: {
        	    	List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();
        	    	
        	    	// The selection index must lie within the feed list; this lookup sits before
        	    	// the try below, so its failure is not turned into an error dialog.
        	    	final Map<String, String> item = feedItems.get(selectionIndex);
        	    	
        	        String title = item.get("title");
        	        
        	        ((TextView)findViewById(R.id.titleTextView)).setText(title);
        	        
                	// Set the album image
                	try {
                        String artworkURL = item.get("itunes:image:href");
                        
                        // If the track doesn't have an artwork URL, use the one from the feed
                        if (artworkURL == null) {
                        	artworkURL = FeedAccount.getInstance().getFeedImageURL();
                        }

            			if (artworkURL != null) {
            				// Asks for a smaller image by swapping the size token, so a URL ending
            				// in 1400x1400.jpg becomes one ending in 320x240.jpg. URLs without
            				// that token are used unchanged.
            				artworkURL = artworkURL.replace("1400x1400", "320x240");
            				
            				new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(artworkURL);
            			}
            			else {
            		    	// With no image URL from the item or the feed, the bundled default
            		    	// album image is shown in place of the previous art.
            		    	ImageView albumImage = (ImageView)findViewById(R.id.albumImageView);
            		        albumImage.setImageResource(R.drawable.default_album);
            			}

            			// Artist Text
    	                String sArtist = item.get("itunes:author");

    	                // The artist text falls back from the item's author to the musictitle
    	                // resource and then to the app name, each step only when the value so far
    	                // is null or empty.
    	                if ((sArtist == null) || (sArtist.equals(""))) {
    	                	sArtist = getResources().getString(R.string.musictitle);
    	                }

    	                // Artist Text
    	                if ((sArtist == null) || (sArtist.equals("")))
    	                	sArtist = getResources().getString(R.string.app_name);

    	                ((TextView)findViewById(R.id.artistTextView)).setText(sArtist);

            			
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                        String duration = item.get("itunes:duration");
                        
                        if ((duration != null) && (duration.equals("") == false)) {
	                        // When the feed URL contains either of two host names, the duration is
	                        // a plain count of seconds. Example: 754 gives 754 / 60 = 12 minutes
	                        // and 754 - 720 = 34 seconds, shown as 12:34, and 605 shows as 10:05.
	                        // A value containing colons makes parseInt throw into the outer catch.
	                        if (FeedAccount.getInstance().getFeedURL().contains("podomatic") || FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
	                        	int iMins = Integer.parseInt(duration)/60;
	                        	float fSec = Float.parseFloat(duration);
	                        	fSec = Math.round(fSec - (iMins * 60));
	
	                        	((TextView)findViewById(R.id.timeLeftTextView)).setText(iMins + ":" + (fSec < 10 ? "0" + (int)fSec : (int)fSec));
	                        }
	                        else {
								// Other feeds give HH:mm:ss, which is parsed as a time of day, so
								// the hours are folded into minutes. Example: 01:02:03 gives 2 +
								// 60 = 62 minutes and 3 seconds, shown as 62:03. A value that does
								// not match the pattern throws ParseException into the outer
								// catch.
								Date date = format.parse(duration);
								Calendar cal = Calendar.getInstance();
								cal.setTime(date);
								int seconds = cal.get(Calendar.SECOND) % 60;
								int minutes = cal.get(Calendar.MINUTE) + (cal.get(Calendar.HOUR_OF_DAY) * 60);
								
	                            ((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
	                        }
                        }
                        
                        String createdDate = item.get("pubDate");
                        
                        // Locale.ENGLISH keeps English day and month names parseable on devices
                        // set to other languages. A missing pubDate or one in another format
                        // throws into the outer catch, so the track is then never loaded.
                        SimpleDateFormat format1 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                        Date date = format1.parse(createdDate);
                        String s = DateFormat.format("MMM dd, yyyy", date).toString();
                            
                        ((TextView)findViewById(R.id.dateTextView)).setText(s);
                        
                        String desc = item.get("itunes:summary");
                        
                        if (desc != null) {
    	        	        // Newlines become br tags, so the plain-text summary keeps its line
    	        	        // breaks when the WebView renders it as HTML.
    	        	        desc = desc.replace("\n", "<br/>");
    	        	        
    	                    WebView webView = (WebView)findViewById(R.id.descTextView);
    	                    
    	                    webView.setWebChromeClient(new WebChromeClient());
    	                    
    	                    // Locks the screen to portrait whenever a description is shown.
    	                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	                    webView.loadData(desc, "text/html; charset=UTF-8", null);
                        }
                        
                        // The item's guid becomes the link that every share option sends.
                        sPermalink = item.get("guid");
                        Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

                        Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
                        // Records a Songs analytics event with the track title as label and the
                        // app name as category.
                        myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);
            	        
                        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
                        // Reset so the bar does not keep showing the previous track's position
                        // while the new one loads.
                        seekBar.setProgress(0);
                        
            	        // media:url is the stream handed to the service; any exception from
            	        // loadTrackURL shows a dialog whose OK closes the activity, and the return
            	        // skips the button setup below.
            	        String url = item.get("media:url");
            	        
            			try {
    						MediaPlayerService.getInstance().loadTrackURL(url);
    					}
    					catch (Exception e) {
							runOnUiThread(new Runnable() {
								public void run()
								{
									new AlertDialog.Builder(MusicPlayerActivity.this)
										.setTitle("Error")
										.setMessage("There was an error loading the specified track. Please try again later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface dialog, int which) {
										    	MusicPlayerActivity.this.finish();
										    }
										})
										.show();
									
									loadingDialog.dismiss();
								}
							});
    						
    						e.printStackTrace();
    						return;
    					}
                	}
            		
                	catch (final Exception e)
                	{
						runOnUiThread(new Runnable() {
							public void run()
							{
								new AlertDialog.Builder(MusicPlayerActivity.this)
								.setTitle("Error")
								.setMessage("There was an error playing the specified track. Please try again later.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	MusicPlayerActivity.this.finish();
								    }
								})
								.show();
								
								loadingDialog.dismiss();
							}
						});
    					e.printStackTrace();
    					return;
                	}
                	
                    break;
                }
                
                // Live mode takes its title from FeedAccount, its description from the
                // OWNER_DESCRIPTION preference and its stream URL from the listenlive resource.
                case AT_LISTENLIVE: {
                	String title = FeedAccount.getInstance().getFeedTitle();
                	
        	        ((TextView)findViewById(R.id.titleTextView)).setText(title);
        	        
                	try {
                        ((TextView)findViewById(R.id.artistTextView)).setText("Live Stream");

        		        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        		        
        		        String desc = sharedPref.getString("OWNER_DESCRIPTION", "");
                        
                        if (desc != null) {
    	        	        desc = desc.replace("\n", "<br/>");
    	        	        
    	                    WebView webView = (WebView)findViewById(R.id.descTextView);
    	                    
    	                    webView.setWebChromeClient(new WebChromeClient());
    	                    
    	                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	                    webView.loadData(desc, "text/html; charset=UTF-8", null);
                        }
        		        
                        
        		        // Live shares link to the site resource, since a stream has no per-item
        		        // permalink.
        		        sPermalink = getResources().getString(R.string.site);
        		        Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

        		        myTracker.sendEvent(getResources().getString(R.string.app_name), "Listen Live", null, null);

            	        String url = getResources().getString(R.string.listenlive);
            	        
            			try {
    						MediaPlayerService.getInstance().loadTrackURL(url);
    					}
    					catch (Exception e) {
							runOnUiThread(new Runnable() {
								public void run()
								{
									new AlertDialog.Builder(MusicPlayerActivity.this)
										.setTitle("Error")
										.setMessage("There was an error loading the stream. Please try again later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										    // Unlike the feed branches, OK here only closes the
										    // dialog and leaves the live screen open, so the user
										    // can press play to run loadCurrentTrack again.
										    public void onClick(DialogInterface dialog, int which) {
										    	
										    }
										})
										.show();
									
									loadingDialog.dismiss();
								}
							});
    						
    						e.printStackTrace();
    						return;
    					}
                	}
                	catch (final Exception e)
                	{
						runOnUiThread(new Runnable() {
							public void run()
							{
								new AlertDialog.Builder(MusicPlayerActivity.this)
								.setTitle("Error")
								.setMessage("There was an error playing the stream. Please try again later.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	
								    }
								})
								.show();
								
								loadingDialog.dismiss();
							}
						});
						
    					e.printStackTrace();
    					return;
                	}
        	        
                    break;
                }
                
                // SoundCloud tracks are JSON objects in FeedAccount's array. optJSONObject returns
                // null for an index outside the array, and the first getString on that null throws
                // into the catch below.
                case AT_SOUNDCLOUD: {
        			final JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
        			
            		JSONObject jObject = scTrackArray.optJSONObject(selectionIndex);
                	
                	// Set the album image
                	try {
                        String artworkURL = jObject.getString("artwork_url");
                        
                        // If the track doesn't have an artwork URL, use the one
                        // attached to the "user" of the track
                        if ((artworkURL == null) || (artworkURL.equals("null"))) {
                            artworkURL = scTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                        }
                        
            			if (artworkURL != null) {
            				new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(artworkURL);
            			}
                        
                        String title = jObject.getString("title");
                        
                        ((TextView)findViewById(R.id.titleTextView)).setText(title);

                        // Artist Text
                        String sArtist = getResources().getString(R.string.musictitle);

                        if (sArtist.equals(""))
                        	sArtist = getResources().getString(R.string.app_name);

                        ((TextView)findViewById(R.id.artistTextView)).setText(sArtist);
                        
                        // Duration arrives in milliseconds. Example: 215000 gives 215 seconds, 215
                        // / 60 = 3 minutes and 215 % 60 = 35 seconds, shown as 3:35.
                        int duration = jObject.getInt("duration");
                        long seconds = (duration / 1000) % 60;
                        long minutes = (duration / 1000) / 60;
                        
                        ((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
                        
                        String createdDate = jObject.getString("created_at");
                        
                        // created_at uses slashes and a numeric zone offset; this pattern parses
                        // that form before the date is shown as month, day and year.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ");
                        Date date = format.parse(createdDate);
                        String s = DateFormat.format("MMM dd, yyyy", date).toString();
                            
                        ((TextView)findViewById(R.id.dateTextView)).setText(s);
                        
                        String desc = jObject.getString("description");
            	        desc = desc.replace("\n", "<br/>");
            	        
                        WebView webView = (WebView)findViewById(R.id.descTextView);
                        
                        webView.setWebChromeClient(new WebChromeClient());

	                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                    webView.loadData(desc, "text/html; charset=UTF-8", null);
            	        
            	        // permalink_url becomes the link that the share options send.
            	        sPermalink = jObject.getString("permalink_url");

                        Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
                        myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);
            	        
                        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
                        seekBar.setProgress(0);
                        
            	        // The stream_url must still be resolved to a playable URL, so loading
            	        // happens inside SoundCloudAPIResolveTask. The loading dialog stays up
            	        // until playback starts or an error callback dismisses it.
            	        String streamURL = jObject.getString("stream_url");
            			
            			new SoundCloudAPIResolveTask(new SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
    	    				
    	    				// Runs from onPostExecute on the UI thread, so the dialog below is
    	    				// shown directly without runOnUiThread.
    	    				@Override
    	    				public void resolveResult(Stream stream) {				    					
    	    					String url = stream.streamUrl;
    	    					
    	    					try {
    	    						Log.i(getClass().getSimpleName(), "Load Track URL: " + url);
    	    						MediaPlayerService.getInstance().loadTrackURL(url);
    	    					}
    	    					catch (Exception e) {
    	    						new AlertDialog.Builder(MusicPlayerActivity.this)
	    							.setTitle("Error")
	    							.setMessage("There was an error loading the specified track. Please try again later.")
	    							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    							    public void onClick(DialogInterface dialog, int which) {
	    							    	MusicPlayerActivity.this.finish();
	    							    }
	    							})
	    							.show();
    	    						loadingDialog.dismiss();
    	    						
    	    						e.printStackTrace();
    	    					}
    	    				}
    	    				
    	    				// Called from doInBackground on the worker thread, which is why this
    	    				// dialog is posted through runOnUiThread.
    	    				@Override
    	    				public void resolveError(Exception e) {
    	    					runOnUiThread(new Runnable() {
    	    						public void run() {
    	    							new AlertDialog.Builder(MusicPlayerActivity.this)
    	    								.setTitle("Error")
    	    								.setMessage("There was an error loading the specified track. Please try again later.")
    	    								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	    								    public void onClick(DialogInterface dialog, int which) {
    	    								    	MusicPlayerActivity.this.finish();
    	    								    }
    	    								})
    	    								.show();

    	    							loadingDialog.dismiss();		    						
    	    						}
    	    					});
    	    				}
    	    			}).execute(streamURL);
                	}
                	catch (final Exception e)
                	{
						runOnUiThread(new Runnable() {
							public void run()
							{
								new AlertDialog.Builder(MusicPlayerActivity.this)
									.setTitle("Error")
									.setMessage("There was an error playing the specified track. Please try again later.")
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int which) {
									    	MusicPlayerActivity.this.finish();
									    }
									})
									.show();
								
								loadingDialog.dismiss();
							}
						});
    					e.printStackTrace();
    					return;
                	}

                	break;
                }
            }
        }
        else {
        	// The selection is already playing or paused, so the views are refreshed for the
        	// current item without calling loadTrackURL, and playback continues where it was.
        	switch (FeedAccount.getInstance().getAcctType()) {
	        	case AT_BLOGTALK:
	            case AT_MUSICFEED: {
	    	    	List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();
	    	    	
	    	    	final Map<String, String> item = feedItems.get(selectionIndex);
	    	    	
	    	        String title = item.get("title");
	    	        
	    	        ((TextView)findViewById(R.id.titleTextView)).setText(title);
	    	        
	            	// Set the album image
	            	try {
	                    String artworkURL = item.get("itunes:image:href");
	                    
	                    // If the track doesn't have an artwork URL, use the one from the feed
	                    if (artworkURL == null) {
	                    	artworkURL = FeedAccount.getInstance().getFeedImageURL();
	                    }

	        			if (artworkURL != null) {
	        				artworkURL = artworkURL.replace("1400x1400", "320x240");
	        				
	        				new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(artworkURL);
	        			}
	        			else {
	        		    	ImageView albumImage = (ImageView)findViewById(R.id.albumImageView);
	        		        albumImage.setImageResource(R.drawable.default_album);
	        			}

	        			// Artist Text
		                String sArtist = item.get("itunes:author");

		                if ((sArtist == null) || (sArtist.equals(""))) {
		                	sArtist = getResources().getString(R.string.musictitle);
		                }

		                // Artist Text
		                if ((sArtist == null) || (sArtist.equals("")))
		                	sArtist = getResources().getString(R.string.app_name);

		                ((TextView)findViewById(R.id.artistTextView)).setText(sArtist);
	        			
	                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
	                    String duration = item.get("itunes:duration");
	                    
	                    if ((duration != null) && (duration.equals("") == false)) {
		                    if (FeedAccount.getInstance().getFeedURL().contains("podomatic") || FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
					        	int iMins = Integer.parseInt(duration)/60;
					        	float fSec = Float.parseFloat(duration);
					        	fSec = Math.round(fSec - (iMins * 60));
	
					        	((TextView)findViewById(R.id.timeLeftTextView)).setText(iMins + ":" + (fSec < 10 ? "0" + (int)fSec : (int)fSec));
		                    }
		                    else {
		                    	Date date = format.parse(duration);
					            Calendar cal = Calendar.getInstance();
					            cal.setTime(date);
					            int seconds = cal.get(Calendar.SECOND) % 60;
					            int minutes = cal.get(Calendar.MINUTE) + (cal.get(Calendar.HOUR_OF_DAY) * 60);
					            
					            ((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
		                    }
	                    }
	                    
	                    String createdDate = item.get("pubDate");
	                    
                    	SimpleDateFormat format1 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    	Date date = format1.parse(createdDate);
                        String s = DateFormat.format("MMM dd, yyyy", date).toString();
	                    ((TextView)findViewById(R.id.dateTextView)).setText(s);
	                    
	                    String desc = item.get("itunes:summary");
	                    
	                    if (desc != null) {
	                        Log.v(getClass().getSimpleName(), "Desc: " + desc);
	        	        
		        	        desc = desc.replace("\n", "<br/>");
		        	        
		                    WebView webView = (WebView)findViewById(R.id.descTextView);
		                    
		                    webView.setWebChromeClient(new WebChromeClient());

		                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		                    webView.loadData(desc, "text/html; charset=UTF-8", null);
	                    }
	                    
	                    sPermalink = item.get("guid");
	                    Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

	                    Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
	                    myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);
	            	}
	        		
	            	catch (final Exception e)
	            	{
						// This branch already runs on the UI thread, so the dialog is built
						// directly.
						new AlertDialog.Builder(MusicPlayerActivity.this)
						.setTitle("Error")
						.setMessage("There was an error playing the specified track. Please try again later.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	MusicPlayerActivity.this.finish();
						    }
						})
						.show();
						
						loadingDialog.dismiss();
    					e.printStackTrace();
    					return;
	            	}
	            	
	                break;
	            }
	            
	            // Same text and description setup as the live loading branch, without loading the
	            // stream again.
	            case AT_LISTENLIVE: {
	            	String title = FeedAccount.getInstance().getFeedTitle();
	            	
	    	        ((TextView)findViewById(R.id.titleTextView)).setText(title);
	    	        
	            	try {
                        ((TextView)findViewById(R.id.artistTextView)).setText("Live Stream");

        		        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        		        String desc = sharedPref.getString("OWNER_DESCRIPTION", "");

        		        // Description
        		        if (desc != null) {
    	        	        desc = desc.replace("\n", "<br/>");
    	        	        
    	                    WebView webView = (WebView)findViewById(R.id.descTextView);
    	                    
    	                    webView.setWebChromeClient(new WebChromeClient());

    	                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	                    webView.loadData(desc, "text/html; charset=UTF-8", null);
                        }
        		        
        		        sPermalink = getResources().getString(R.string.site);
        		        Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

        		        myTracker.sendEvent(getResources().getString(R.string.app_name), "Listen Live", null, null);
	            	}
	            	catch (final Exception e)
	            	{
						new AlertDialog.Builder(MusicPlayerActivity.this)
						.setTitle("Error")
						.setMessage("There was an error playing the stream. Please try again later.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	
						    }
						})
						.show();
						
						loadingDialog.dismiss();
    					e.printStackTrace();
    					return;
	            	}
	    	        
	                break;
	            }
	
	            // Same view setup as the SoundCloud loading branch, minus the artist line, the
	            // seek bar reset and the stream resolve.
	            case AT_SOUNDCLOUD: {
	    			final JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
	    			
	        		JSONObject jObject = scTrackArray.optJSONObject(selectionIndex);
	            	
	            	// Set the album image
	            	try {
	                    String artworkURL = jObject.getString("artwork_url");
	                    
	                    // If the track doesn't have an artwork URL, use the one
	                    // attached to the "user" of the track
	                    if ((artworkURL == null) || (artworkURL.equals("null"))) {
	                        artworkURL = scTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
	                    }
	                    
	        			if (artworkURL != null) {
	        				new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(artworkURL);
	        			}
	                    
	                    String title = jObject.getString("title");
	                    
	                    ((TextView)findViewById(R.id.titleTextView)).setText(title);
	                    
	                    int duration = jObject.getInt("duration");
	                    long seconds = (duration / 1000) % 60;
	                    long minutes = (duration / 1000) / 60;
	                    
	                    ((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
	                    
	                    String createdDate = jObject.getString("created_at");
	                    
	                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ");
	                    Date date = format.parse(createdDate);
	                    String s = DateFormat.format("MMM dd, yyyy", date).toString();
	                        
	                    ((TextView)findViewById(R.id.dateTextView)).setText(s);
	                    
	                    String desc = jObject.getString("description");
	        	        desc = desc.replace("\n", "<br/>");
	        	        
	                    WebView webView = (WebView)findViewById(R.id.descTextView);
	                    
	                    webView.setWebChromeClient(new WebChromeClient());
	                    
	                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                    webView.loadData(desc, "text/html; charset=UTF-8", null);
	        	        
	        	        sPermalink = jObject.getString("permalink_url");

	                    Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
	                    myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);
	            	}
	            	catch (final Exception e)
	            	{
						new AlertDialog.Builder(MusicPlayerActivity.this)
							.setTitle("Error")
							.setMessage("There was an error playing the specified track. Please try again later.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    	MusicPlayerActivity.this.finish();
							    }
							})
							.show();
						
						loadingDialog.dismiss();
    					e.printStackTrace();
    					return;
	            	}
	
	            	break;
	            }
        	}
        	
            // A paused selection is resumed with play. A playing one only restarts the
            // once-a-second seek-bar refresh, which stops whenever it finds the player not
            // playing.
            if (MediaPlayerService.getInstance().isCurrentSelectionPaused())
            {
                MediaPlayerService.getInstance().play();
            }
            else {
		    	updateSeekBarProgress();
            }
        	
			// The pause icon is set in both cases, since the track is either playing or being
			// resumed.
			ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		    playPauseButton.setImageResource(R.drawable.pause_flat);        	
        }
    	
        // Set buttons to launch intents
        ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        // In live mode, a press while not playing reloads the stream through loadCurrentTrack
        // instead of toggling, so play after an error or a stop fetches the stream again. In every
        // other mode the press toggles play and pause in the service.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	if (mFeedType == AccountType.AT_LISTENLIVE) {
            		if (!MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
            			loadCurrentTrack();
            		}
            		else
            			MediaPlayerService.getInstance().togglePlayPause();
            	}
            	else {
            		MediaPlayerService.getInstance().togglePlayPause();
            	}
            }
        });

        
        ImageButton fowardButton = (ImageButton) findViewById(R.id.fowardButton);
        fowardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	nextTrack();
            }
        });

        ImageButton backwardButton = (ImageButton) findViewById(R.id.backwardButton);
        backwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	previousTrack();
            }
        });

        ImageButton repeatButton = (ImageButton) findViewById(R.id.repeatButton);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Flipping repeat changes whether the list ends can be passed, so the forward and
            	// back icons are refreshed at once.
            	repeat = !repeat;
            	if (repeat) {
            		((ImageButton)findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
            	}
            	else {
            		((ImageButton)findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
            	}
            	
            	updatePreviousForwardButtons();
            }
        });
        
        
        // A SoundCloud or music-feed item offers Buy or Download, never both; a purchase URL
        // longer than four characters takes priority. Other account types, and items with neither
        // option, leave both flags false, which hides the button below.
        boolean buyEnabled = false;
        boolean downloadEnabled = false;
        
        if (FeedAccount.getInstance().getAcctType() == AccountType.AT_SOUNDCLOUD) {
			final JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
			
    		JSONObject jObject = scTrackArray.optJSONObject(selectionIndex);
	        try {
	        	// getString throws when purchase_url is absent, so the catch is reached and
	        	// downloadable is never checked. A JSON null is read back as the four-character
	        	// text null, so the length test rejects it just like an empty string.
	        	final String purchaseURL = jObject.getString("purchase_url");
	        	
	        	if ((purchaseURL != null) && (purchaseURL.length() > 4)) {
	        		buyEnabled = true;
	                Button buyButton = (Button) findViewById(R.id.buyDownloadButton);
	                buyButton.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
		                    Intent i = new Intent(Intent.ACTION_VIEW);
		                    i.setData(Uri.parse(purchaseURL));
		                    startActivity(i);	        	
		        	        
		        			Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURL);
	                        myTracker.sendEvent(getResources().getString(R.string.app_name), "Buy Song", purchaseURL, null);
	                    }
	                });
	        	}
	        	else {
	            	// downloadable is read only when there is no usable purchase URL; getBoolean
	            	// throws when the key is missing, and the catch then leaves Download off.
	            	if (jObject.getBoolean("downloadable")) {
	            		downloadEnabled = true;
	                    Button assignButton = (Button) findViewById(R.id.buyDownloadButton);
	                    final Activity activity = this;
	                    assignButton.setOnClickListener(new View.OnClickListener() {
	                        public void onClick(View v) {
	                        	// SoundCloud downloads fetch the URL the service is currently
	                        	// playing, not a field of the item; with nothing loaded, a failure
	                        	// toast is shown.
	                        	String url = MediaPlayerService.getInstance().getCurrentURL();
	                        	
	                        	if (url==null) {
	                        		Toast.makeText(activity, "Failed to download track.", Toast.LENGTH_SHORT).show();
	                        	}
	                        	else {
		                        	// Only a mounted, writable storage state starts the download;
		                        	// read-only or absent storage does nothing and shows no
		                        	// message.
		                        	String state = Environment.getExternalStorageState();
		                        	boolean mExternalStorageWriteable = false;
		                        	boolean mExternalStorageAvailable = false;
		                        	
		                        	if (Environment.MEDIA_MOUNTED.equals(state)) {
		                        	    // We can read and write the media
		                        		mExternalStorageWriteable = true;
		                        		mExternalStorageAvailable = true;
		                        	} 
		                        	else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		                        	    // We can only read the media
		                        		mExternalStorageWriteable = false;
		                        		mExternalStorageAvailable = true;
		                        	} 
		                        	else {
		                        	    // Something else is wrong. It may be one of many other states, but all we need
		                        	    //  to know is we can neither read nor write
		                        	    mExternalStorageAvailable = mExternalStorageWriteable = false;
		                        	}
		                        	
		                        	if (mExternalStorageAvailable && mExternalStorageWriteable) {
		                        		try {
		                        			Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();
		                        			// DownloadFileTask writes the file on a background
		                        			// thread; this toast only announces the start.
		                        			new DownloadFileTask(activity).execute(url);
		                    	        }
		                        		catch (Exception ex)
		                        		{
			                        		Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
		                        		}
		                        	}
	                        	}
	                        }
	                    });
	            	}
	        	}
	        } catch (Exception e) {
	        	// Purchase and Download values do not exist
	        	downloadEnabled = false;
	        }
	        
        }
        else if (FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED) {
	    	List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();
	    	
	    	final Map<String, String> item = feedItems.get(selectionIndex);
	    	try {
	        	// Only music-feed items reach this block and may carry purchase:href or
	        	// download:url; blogtalk items skip it, so their button stays hidden.
	        	final String purchaseURL = item.get("purchase:href");
	        	final String downloadURL = item.get("download:url");
	        	
	        	if ((purchaseURL != null) && (purchaseURL.length() > 4)) {
	        		buyEnabled = true;
	                Button buyButton = (Button) findViewById(R.id.buyDownloadButton);
	                buyButton.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
		                    Intent i = new Intent(Intent.ACTION_VIEW);
		                    i.setData(Uri.parse(purchaseURL));
		                    startActivity(i);	        	
		        	        
		        			Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURL);
	                        myTracker.sendEvent(getResources().getString(R.string.app_name), "Buy Song", purchaseURL, null);
	                    }
	                });
	        	}
	        	else if ((downloadURL != null) && (!downloadURL.equals(""))) {
            		downloadEnabled = true;
                    Button assignButton = (Button) findViewById(R.id.buyDownloadButton);
                    final Activity activity = this;
                    assignButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	// Same storage check as the SoundCloud button, but the file comes from
                        	// the item's own download:url rather than the URL being played.
                        	String state = Environment.getExternalStorageState();
                        	boolean mExternalStorageWriteable = false;
                        	boolean mExternalStorageAvailable = false;
                        	
                        	if (Environment.MEDIA_MOUNTED.equals(state)) {
                        	    // We can read and write the media
                        		mExternalStorageWriteable = true;
                        		mExternalStorageAvailable = true;
                        	} 
                        	else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        	    // We can only read the media
                        		mExternalStorageWriteable = false;
                        		mExternalStorageAvailable = true;
                        	} 
                        	else {
                        	    // Something else is wrong. It may be one of many other states, but all we need
                        	    //  to know is we can neither read nor write
                        	    mExternalStorageAvailable = mExternalStorageWriteable = false;
                        	}
                        	
                        	if (mExternalStorageAvailable && mExternalStorageWriteable) {
                        		try {
                        			Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();
                        			new DownloadFileTask(activity).execute(downloadURL);
	                    	    }
                        		catch (Exception ex)
                        		{
	                        		Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                        		}
                        	}
                        }
                    });
            	}
	        } catch (Exception e) {
	        	// Purchase and Download values do not exist
	        	downloadEnabled = false;
	        }
        }
        
        ((Button)findViewById(R.id.buyDownloadButton)).setText(buyEnabled ? "Buy" : "Download");
        // Without the button the title may use up to four lines; with it the title gets two,
        // leaving room for the button.
        if (!buyEnabled && !downloadEnabled) {
            ((TextView)findViewById(R.id.titleTextView)).setMaxLines(4);
            ((Button) findViewById(R.id.buyDownloadButton)).setVisibility(View.GONE);
        }
        else {
            ((TextView)findViewById(R.id.titleTextView)).setMaxLines(2);
            ((Button) findViewById(R.id.buyDownloadButton)).setVisibility(View.VISIBLE);
        }
    	
    	// A live stream has no list, so the previous and next icons are left as the layout defines
    	// them.
    	if (FeedAccount.getInstance().getAcctType() != AccountType.AT_LISTENLIVE) {
    		updatePreviousForwardButtons();
    	}
    }
    
    
    public void onStop() {
        super.onStop();
    }
    
    /**
     * Undoes what onCreate set up: cancels the ongoing notification, resets the player if it is
     * still playing, unbinds when the service's mBound flag says so, and stops call-state
     * callbacks. Clearing mBound before unbindService keeps a second teardown from unbinding
     * again.
     */
    @Override
    public void onDestroy() {
    	Log.i(getClass().getSimpleName(), "onDestroy()");
        super.onDestroy();
        
        /*
         * Kill notification, media player and service binding
         */
        
        // Notification - Cancel
    	((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        
        // Media Player - Reset
    	if (MediaPlayerService.getInstance().getMediaPlayer().isPlaying())
        	MediaPlayerService.getInstance().reset();
        
        // Unbind from the service
        if (MediaPlayerService.getInstance().mBound) {
        	MediaPlayerService.getInstance().mBound = false;
        	
    		unbindService(MediaPlayerService.getInstance().mConnection);
        }
        
	    mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        // Forwards the lifecycle to the ad refresher only when the mm ad path ran in onCreate.
        if (mmHandler != null) {
        	mmHandler.onResume();
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
        if (mmHandler != null) {
        	mmHandler.onPause();
        }
    }

    /*
     *   Loads the next track in the list
     */
    public void nextTrack() {
    	// Moves the shared selection index one step forward, refreshes the arrow icons and loads
    	// the new item.
    	int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
    	
    	// Blogtalk and music-feed accounts count feed items; every other type counts entries in
    	// the SoundCloud array.
    	final int listLength = (FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK || 
    			FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED)  ? 
							FeedAccount.getInstance().getFeedItems().size() : 
							FeedAccount.getInstance().getScTrackArray().length();
    		
    	// Example with 5 items: index 2 becomes 3. Index 4 wraps to 0 when repeat is on, and the
    	// method returns with nothing changed when repeat is off.
    	if ((selectionIndex == (listLength-1)) && repeat) {
    		selectionIndex = 0;
    	}
    	else if ((selectionIndex == (listLength-1)) && repeat == false) {
    		return;
    	}
        else if (selectionIndex < listLength) {
            selectionIndex++;
        }
        
        FeedAccount.getInstance().setSelectionIndex(selectionIndex);
        updatePreviousForwardButtons();
        loadCurrentTrack();
    }
    
    /*
     *   Loads the previous track in the list
     */
    public void previousTrack() {
    	// Mirror of nextTrack. With 5 items, index 3 becomes 2; index 0 wraps to 4 with repeat on
    	// and stays put with repeat off.
    	int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
    	
    	final int listLength = (FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK || 
    			FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED) ? 
							FeedAccount.getInstance().getFeedItems().size() : 
							FeedAccount.getInstance().getScTrackArray().length();
		
    	if ((selectionIndex == 0) && repeat) {
    		selectionIndex = listLength-1;
    	}
    	else if ((selectionIndex == 0) && repeat == false) {
    		return;
    	}
        else if (selectionIndex > 0) {
            selectionIndex--;
        }
        
        FeedAccount.getInstance().setSelectionIndex(selectionIndex);
        updatePreviousForwardButtons();
        loadCurrentTrack();
    }
    
    /*
     *   Set image for previous and forward button based on index in list
     */
    public void updatePreviousForwardButtons() {    	
    	// Shows the disabled next icon only on the last item and the disabled previous icon only
    	// on the first, and neither when repeat is on, since both ends then wrap. A one-item list
    	// without repeat disables both.
    	int selectionIndex = FeedAccount.getInstance().getSelectionIndex();

    	int listLength = (FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK || 
    			FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED) ? 
    							FeedAccount.getInstance().getFeedItems().size() : 
    							FeedAccount.getInstance().getScTrackArray().length();

    	if ((selectionIndex == (listLength-1)) && repeat == false) {
	        ((ImageButton)findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat_disabled);
    	}
    	else {
	        ((ImageButton)findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat);
    	}

        if ((selectionIndex == 0) && repeat == false) {
            ((ImageButton)findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat_diabled);
        }
        else {
            ((ImageButton)findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat);
	    }
    }
    
    /*
     * Update the seek bar based on the playback progress of the current track
     */
    public void updateSeekBarProgress() {
    	// Refreshes the bar and the elapsed time, then schedules itself again one second later.
    	// The chain ends on the first call that finds the player not playing. Example: 90 seconds
    	// into a 360-second track gives progress 90 / 360 × 100 = 25 and elapsed time 1:30.
    	MediaPlayer mediaPlayer = MediaPlayerService.getInstance().getMediaPlayer();
    	
    	if (mediaPlayer.isPlaying()) {
	        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
			long currentSeconds = mediaPlayer.getCurrentPosition() / 1000;
			long currentMinutes = currentSeconds / 60;
			long totalSeconds = mediaPlayer.getDuration() / 1000;

			// Progress
			int progress = (int)((((double)currentSeconds) / totalSeconds) * 100);
			
			seekBar.setProgress(progress);
			
			// Current Time
			long minutes = currentMinutes;
			long seconds = currentSeconds % 60;

			((TextView)findViewById(R.id.timeElapsedTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
			
			Runnable nextUpdate = new Runnable() {
	            public void run() {
	            	updateSeekBarProgress();
	            }
			};

			// The next refresh is posted through the handler field, so it runs on the UI thread,
			// where the views can be updated.
			handler.postDelayed(nextUpdate, 1000);
    	}
    }
    
    /*
     *   Media Player Service Delegate Methods
     */
    
	@Override
	public void trackStartedLoading() {
		// The service reports that a load has begun; trackStartedPlaying or trackError dismisses
		// the dialog later.
		loadingDialog.show();
	}

	@Override
	public void trackStartedPlaying() {
		Log.i(getClass().getSimpleName(), "trackStatedPlaying()");
		
    	// Playback has begun, so the loading dialog is closed before the notification is posted
    	// and seeking is enabled.
    	loadingDialog.dismiss();

		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
	    playPauseButton.setImageResource(R.drawable.pause_flat);
        
        
        // Set Notification
        String title = "";
        boolean error = false;

    	// Only the title depends on the account type. For a live stream neither case matches, and
    	// the notification is posted with an empty title.
    	switch (FeedAccount.getInstance().getAcctType()) {
    		case AT_SOUNDCLOUD: {
    				final JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
    			
    	    		JSONObject jObject = scTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
    	        	
    	        	// Track title
    	        	try {
    	        		title = jObject.getString("title");
    	        	}
                	catch (Exception ex)
                	{
                		// A SoundCloud item without a title suppresses the notification but not
                		// the seek-bar setup below.
                		error = true;
                	}
    			}
    			break;
    			
            case AT_MUSICFEED:
            case AT_BLOGTALK: {
    	    	final List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();
    	    	
    	    	final Map<String, String> item = feedItems.get(FeedAccount.getInstance().getSelectionIndex());
                title = item.get("title");
            }
            	break;
    	}

	        if (error == false) {
		        // The album view's current drawable is cast to BitmapDrawable, and its bitmap
		        // becomes the notification's large icon.
		        Bitmap largeIcon = ((BitmapDrawable)((ImageView)findViewById(R.id.albumImageView)).getDrawable()).getBitmap();
		
		        NotificationCompat.Builder mBuilder =
		            new NotificationCompat.Builder(this)
		        	.setSmallIcon(R.drawable.ic_launcher)
		            .setLargeIcon(largeIcon)
		            .setContentTitle(title)
		            .setContentText(getResources().getString(R.string.app_name))
		            .setOngoing(true);
		
		        // Creates an explicit intent for an Activity in your app
		        Intent resultIntent = new Intent(this, MainActivity.class);
		        // Tapping the notification opens MainActivity with the same action and category a
		        // launcher uses.
		        resultIntent.setAction(Intent.ACTION_MAIN);
		        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		        PendingIntent resultPendingIntent =
		                PendingIntent.getActivity(this, 0, resultIntent, 0);
		        // Ongoing keeps the user from swiping the notification away; it is removed by the
		        // cancel calls in trackPaused, trackEndedPlaying, trackError, trackStopped and
		        // onDestroy.
		        mBuilder.setContentIntent(resultPendingIntent);
		        NotificationManager mNotificationManager =
		            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		        
		        // NOTIFICATION_ID allows you to update the notification later on.
		        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	        }

	    	
	    	updateSeekBarProgress();

	        ((SeekBar)findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {     
	            public void onStopTrackingTouch(SeekBar seekBar) {     
	            }     
	            public void onStartTrackingTouch(SeekBar seekBar) {     
	            }     
	            // Only user drags move playback, and only while the current selection is playing
	            // or paused. The bar works in percent: progress 25 on a 360000 ms track seeks to
	            // 0.25 × 360000 = 90000 ms.
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {     
	                if(fromUser && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
	                	float percent = progress / 100f;
	                	int seekTo = (int)(MediaPlayerService.getInstance().getMediaPlayer().getDuration() * percent);
	                	
	                    MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekTo);
	                    
	                    updateSeekBarProgress();
	                }
	            }     
	        });
	}

	@Override
	public void trackPaused() {
		// Shows the play icon, removes the notification and installs the same seek listener as
		// trackStartedPlaying, so dragging still seeks while paused.
		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
	    playPauseButton.setImageResource(R.drawable.play_flat);
	    
    	((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);

    	((SeekBar)findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {     
            public void onStopTrackingTouch(SeekBar seekBar) {     
            }     
            public void onStartTrackingTouch(SeekBar seekBar) {     
            }     
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {     
                if(fromUser && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
                	float percent = progress / 100f;
                	int seekTo = (int)(MediaPlayerService.getInstance().getMediaPlayer().getDuration() * percent);
                	
                    MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekTo);
                    
                    updateSeekBarProgress();
                }
            }     
        });
	}

	@Override
	public void trackUpdated(int position) {
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
		
		// The value from the service is passed straight through as secondary progress, on the same
		// scale as the main progress.
		seekBar.setSecondaryProgress(position);
	}
	
	@Override
	public void updateDuration(int iDuration) {
    	// Current Time
		if (iDuration > 0) {
			long seconds = (iDuration / 1000) % 60;
			long minutes = (iDuration / 1000) / 60;
		
			((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
		}
	}

	@Override
	public void trackEndedPlaying() {
		// If stopping, don't advance
		if (MediaPlayerService.getInstance().getTrackIndex() >= 0) {
			
			ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		    playPauseButton.setImageResource(R.drawable.play_flat);
	    	
	    	((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	    	
	    	int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
	    	final int listLength = (FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK || FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED) ? FeedAccount.getInstance().getFeedItems().size() : FeedAccount.getInstance().getScTrackArray().length();
	    	
			if (selectionIndex == (listLength-1) && (repeat == false)) {
				((SeekBar) findViewById(R.id.seekBar)).setProgress(0);
			}
			
			nextTrack();
		}
	}

	@Override
	public void trackError(int errorID) {
	   	((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);

	   	// Shows an error dialog whose OK closes the activity, except in live mode. Afterwards the
	   	// loading dialog is dismissed and the track index is set to -1, so a following
	   	// end-of-track event does not advance.
	   	try {
			new AlertDialog.Builder(MusicPlayerActivity.this)
			.setTitle("Error")
			.setMessage("There was an error playing the specified track. Please try again later.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	if (FeedAccount.getInstance().getAcctType() != AccountType.AT_LISTENLIVE)
			    		MusicPlayerActivity.this.finish();
			    }
			})
			.show();    		
	   	}
	   	catch(Exception e) {
			// The dialog cannot be shown if the activity is no longer valid
		}
		loadingDialog.dismiss();    	
		MediaPlayerService.getInstance().setTrackIndex(-1);
	}
	
	@Override
	public void trackStopped() {
		Log.i(getClass().getSimpleName(), "trackStopped()");

		// Shows the play icon, cancels the notification and removes the seek listener, so drags no
		// longer change the position after a stop.
		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
	    playPauseButton.setImageResource(R.drawable.play_flat);
	    
    	((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);

    	((SeekBar)findViewById(R.id.seekBar)).setOnSeekBarChangeListener(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that holds the share button handled in onOptionsItemSelected.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.music_player_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(getClass().getSimpleName(), "Menu Pressed:" + item.getItemId());
		
		// The home button closes the screen. The share button opens a list of four targets, each
		// sending the current title and sPermalink. Every other item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		
		if (item.getItemId() == R.id.shareButton) {
			final Activity activity=this;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Send via");  

			final String[] aOptions = new String[] {"Email",
													"Text Message",
													"Twitter",
													"Facebook"
													};
			
			alert.setItems(aOptions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int position)
				{
					Log.v(getClass().getSimpleName(), "Share via: " + position);
					
					// The title is read back from the title view, so each share uses whatever
					// loadCurrentTrack last displayed.
					String sTitle = ((TextView)findViewById(R.id.titleTextView)).getText().toString();
					
					switch (position)
					{
						case 0:
							// Email uses the message/rfc822 type so the chooser lists mail apps,
							// with the title as subject and the link as body.
							Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sTitle);
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sPermalink);
							emailIntent.setType("message/rfc822");
							
							startActivity(Intent.createChooser(emailIntent, "Send email..."));	        	
		        			myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Song", "Email", null);
							break;
							
						case 1:
				        	try {
								// An sms: URI with no number opens the messaging app with the link
								// filled in; a device without one throws, and a dialog reports it.
								Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
								sendIntent.putExtra("sms_body", sPermalink);
								startActivity(sendIntent);
				            }
				            catch (Exception e) {
					        	new AlertDialog.Builder(activity)
									.setTitle("Error")
									.setMessage("Unable to send a Text Message from this device.")
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int which) {
									    	
									    }
									})
									.show();
				            }
				        	myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Song", "Text Message", null);
							break;
							
						case 2: {
							Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
					        String sTweet = sTitle + " " + sPermalink;
					        
					        // Empty or undefined preference values fall back to the twitter
					        // resource, and a handle is appended only when one remains. Example:
					        // title Song, link L and handle x give the tweet Song L via @x.
					        if (sTwitter.equals("") || sTwitter.equals("undefined")) {
					        	sTwitter = getResources().getString(R.string.twitter);
					        }
					        
					        if (!sTwitter.equals("") && !sTwitter.equals("undefined")) {
				        		sTweet += " via @" + sTwitter;
					        }
					        
					        // Try to share via installed app first
					        if (initShareIntent("twi", "", sTweet) != true) {
					        	// No Installed Twitter App, launch Twitter through URL
					        	String sURLTwitter = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.streamhost.example%2F" + getResources().getString(R.string.username) + "%2F";

					        	// When initShareIntent finds no installed app whose package or
					        	// class name contains twi, a web share URL is opened in the
					        	// browser instead, with the link and title URL-encoded as UTF-8.
					        	try {
					        		sURLTwitter += "&url=" + URLEncoder.encode(sPermalink, "utf-8");
					        		sURLTwitter += "&text=" + URLEncoder.encode(sTitle, "utf-8");
								}
					        	catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

					        	if (!sTwitter.equals("")) {
					        		sURLTwitter += "&via=" + sTwitter;
					        	}
					        	
		    			        Log.i(getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + sURLTwitter);
		    			        Intent browserIntentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLTwitter));
		    			        startActivity(browserIntentTwitter);
					        }
					        
		        			myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Song", "Twitter", null);
						}
			        	break;
			        	
						case 3:
							try {
								// Facebook shares go through the web sharer page with the encoded
								// link and title as parameters.
								Intent browserIntentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(sPermalink, "utf-8") + "&t=" + URLEncoder.encode(sTitle,"utf-8")));
								startActivity(browserIntentFB);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
		        			myTracker.sendEvent(getResources().getString(R.string.app_name), "Share Song", "Facebook", null);
							break;
	                }
                }  
            });
			
			alert.show();
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Finds an activity that accepts ACTION_SEND of type image/jpeg and whose lowercased package
	 * or class name contains type. The first match gets the subject and text, becomes the target
	 * package, and a chooser is started, returning true. With no match, or no activities at all,
	 * nothing starts and false is returned.
	 */
	private boolean initShareIntent(String type, String sSubject, String sText) {
        boolean found = false;

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");

        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(share, 0);

        if (!resInfo.isEmpty()) {
	        for (ResolveInfo info : resInfo) {
	            if (info.activityInfo.packageName.toLowerCase().contains(type) ||
	                info.activityInfo.name.toLowerCase().contains(type) )
	            {
	                share.putExtra(Intent.EXTRA_SUBJECT,  sSubject);
	                share.putExtra(Intent.EXTRA_TEXT,     sText);
	                share.setPackage(info.activityInfo.packageName);
	
	                found = true;
	                break;
	            }
	        }

	        if (!found)
        	    return found;

	        startActivity(Intent.createChooser(share, "Select"));
	        return true;
        }
        
        return false;
    }
	
	/**
	 * Copies a URL's content into the public Downloads folder, named after the current item's
	 * title plus .mp3, and reports the outcome with a toast. The name comes from the selection
	 * when the task runs, not when the button was pressed.
	 */
	public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {
		private Activity activity;
		
		public DownloadFileTask(Activity activity) {
			this.activity = activity;
		}
		
	    protected Boolean doInBackground(String... urls) {
	    	String url = urls[0];

	    	try 
	    	{
	            BufferedInputStream bis = new BufferedInputStream(new URL(url).openStream());
	            
	            // The public Downloads folder; mkdirs creates it when absent and does nothing when
	            // it exists.
	            String path = Environment.getExternalStoragePublicDirectory(
	                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	            
	            File dir = new File(path);
	            dir.mkdirs();
	            
	            int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
	            String title = "";
	            
	            if (FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK || FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED) {
	    	    	List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();
	    	    	
	    	    	final Map<String, String> item = feedItems.get(selectionIndex);
	    	        title = item.get("title");
	            }
	            else {
	            	JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
	    			
		    		JSONObject jObject = scTrackArray.optJSONObject(selectionIndex);
	    			
	        		title = jObject.optString("title");
	            }
	            
	            // A missing or empty title becomes track_ plus the selection index, e.g.
	            // track_3.mp3.
	            if (title == null || title.length()==0) {
	            	title = "track_" + selectionIndex;
	            }

	            File file = new File(dir, title + ".mp3");
	            
	            // Rejects any name that resolves outside the Downloads folder, such as a title
	            // containing ../, by closing the input and returning false before any file is
	            // created.
	            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
	            	bis.close();
	            	return false;
	            }
	            
	            FileOutputStream fos = new FileOutputStream(file);
	            try {
	            	// Copies in 8 KB chunks until read returns -1 at the end of the stream.
	            	byte[] byteChunk = new byte[8192]; // Or whatever size you want to read in at a time.
	            	
	            	int n;
	
	            	while ( (n = bis.read(byteChunk)) != -1 ) 
	            	{
	            	   fos.write(byteChunk, 0, n);
	            	}
	            	
	        	    Log.v(getClass().getSimpleName(), "Track Event: Download Song, " + title);
	                myTracker.sendEvent(getResources().getString(R.string.app_name), "Download Song", title, null);
	            }
	            catch (IOException e) {
	            	// A failure during the copy closes both streams and deletes the partial file,
	            	// so no truncated track remains.
	            	fos.close();
	            	bis.close();
	            	file.delete();
	            	
	            	activity.runOnUiThread(new Runnable() {
		    			public void run() {
		                	Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
		    			}
		    		});
	            	
	    	        return false;
	            }

	            fos.close();
            	bis.close();
        	} 
	    	catch (IOException e) {
        	    // Failures while opening the URL, resolving paths or creating the file return
        	    // false, and onPostExecute shows the failure toast.
        	    return false;
        	}

            return true;
	    }

	    protected void onPostExecute(Boolean success) {
    		// onPostExecute already runs on the UI thread; the result only chooses between the
    		// success and failure toasts.
    		if (success) {
        		activity.runOnUiThread(new Runnable() {
        			public void run() {
                        Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
        			}
        		});
    		}
    		else {
        		activity.runOnUiThread(new Runnable() {
        			public void run() {
                        Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
        			}
        		});
    		}
	    }
	}
	
    @Override
	public void onBackPressed() {
    	Log.i(getClass().getSimpleName(), "onBackPressed()");

    	// In live mode back moves the parent's task to the background instead of finishing, so
    	// onDestroy does not run and the stream is not reset; other modes use the normal back
    	// behaviour.
    	if (FeedAccount.getInstance().getAcctType() == AccountType.AT_LISTENLIVE) {
    		getParent().moveTaskToBack(true);
    	}
    	else {
    		super.onBackPressed();
    	}
	}

    /**
     * Resolves a SoundCloud stream_url on a worker thread through FeedAccount and reports to its
     * delegate. An IOException calls resolveError on the worker thread and yields null, so
     * onPostExecute skips resolveResult. A resolved stream reaches resolveResult on the UI thread.
     */
    public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream > {
		private SoundCloudAPIResolveStreamDelegate delegate;
		
		public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate delegate) {
			this.delegate = delegate;
		}
		
		@Override
		protected Stream doInBackground(String... urls) {
			Stream stream = null;
			
			try {
				// preformStreamResolve runs here, off the UI thread, and may throw IOException.
				stream = FeedAccount.getInstance().preformStreamResolve(urls[0]);
			} 
			catch (IOException e) {
				delegate.resolveError(e);
			}
			
			return stream;
		}

		@Override
		protected void onPostExecute(Stream stream) {
			if (stream != null) {
				delegate.resolveResult(stream);
			}
		}

	  	/**
	  	 * Callbacks for SoundCloudAPIResolveTask; resolveError may arrive off the UI thread, while
	  	 * resolveResult always arrives on it.
	  	 */
	  	public static interface SoundCloudAPIResolveStreamDelegate {
	  		public void resolveResult(Stream stream);
	  		public void resolveError(Exception e);
	  	}
    }
}
