/*
 * Hosts a single-page web app from bundled assets in a WebView and connects it to native Android
 * features. Page scripts call into the inner bridge object, which is registered under the name
 * "Android". That bridge updates the activity's current-page name and menu flags, shows dialogs
 * and notifications, starts intents and schedules the push alarm. Native code answers the page by
 * loading "javascript:" URLs for lifecycle events, menu picks and dialog results. On creation the
 * activity fetches an ad zone ID from a remote URL, picks Millennial Media or AdMob by its prefix,
 * saves the ID to preferences, and may start GCM registration.
 */
package com.wellalor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class WellaLorAndroidMain extends Activity {
	private WebView		mWebView;
	/**
	 * Div name of the page last reported through the bridge. It starts as "divBlogs" and decides
	 * which menu resource onPrepareOptionsMenu inflates.
	 */
	private String 		mCurrPage;
	/**
	 * These flags are set from page strings by the bridge setters and set to false in onCreate.
	 * They can only make menu items visible, never hide them.
	 */
	private Boolean 		mHasOwnerPhone;
	private Boolean 		mHasOwnerText;
	private Boolean 		mHasStreamLink;
	private Boolean 		mHasPhotosLink;
	private Boolean 		mHasVideosLink;
	/**
	 * At most one of these two ad views is created per onCreate, depending on the zone ID prefix;
	 * the other stays null.
	 */
	private AdView		adView;
	private MMAdView 	adViewMM;
	private Tracker 		myTracker;
	private GoogleAnalytics mGaInstance;
	/**
	 * Created only when the Millennial Media view exists; onPause and onResume forward to it after
	 * a null check.
	 */
	private RefreshHandler mmHandler;
	/**
	 * Ad sizes are in dp; canFit converts each width to pixels before comparing it with the
	 * screen.
	 */
	private final static int IAB_LEADERBOARD_WIDTH = 728;
	private final static int IAB_LEADERBOARD_HEIGHT = 90;
	private final static int BANNER_AD_WIDTH = 320;
	private final static int BANNER_AD_HEIGHT = 50;
	private final static int MED_BANNER_WIDTH = 480;
	private final static int MED_BANNER_HEIGHT = 60;

	/**
	 * Each public method can be called from page JavaScript as Android.method(...). As a
	 * non-static inner class it reads and writes the activity's fields and calls activity methods
	 * such as getResources, finish and startActivity directly. It keeps its own analytics tracker,
	 * separate from the activity's.
	 */
	public class JavaScriptInterface {
		Context mContext;
		Vibrator mVibrator;
		private int versionNumber;
		private String versionName;
		private String deviceID;
		NotificationManager mNotificationManager;
		private GoogleAnalytics mGaInstance;
		private Tracker myTracker;

		/**
		 * Caches version data, a device identifier and system services once. If the package lookup
		 * fails, versionNumber stays 0 and versionName stays null. The telephony device ID is used
		 * when present; when it is null or empty, the Wi-Fi MAC address stands in.
		 */
		JavaScriptInterface(Context context) {
			mContext = context;

			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				versionNumber = pInfo.versionCode;
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			if(deviceID == null || deviceID.equals(""))
			{
				WifiManager m_wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				deviceID = m_wm.getConnectionInfo().getMacAddress();
			}
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			mGaInstance = GoogleAnalytics.getInstance(mContext);
			myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		}

		/**
		 * Only stores the name; the menu reflects it the next time onPrepareOptionsMenu runs.
		 */
		public void setCurrPage(String sPage)
		{
			mCurrPage = sPage;
		}
		
		/**
		 * Any non-empty string sets the flag and an empty string clears it. The same rule applies
		 * to the four setters below.
		 */
		public void setHasPhone(String sOwnerPhone)
		{
			mHasOwnerPhone = !sOwnerPhone.equals("");
		}
		public void setHasText(String sOwnerText)
		{
			mHasOwnerText = !sOwnerText.equals("");
		}
		public void setHasStreamLink(String sStreamLink)
		{
			mHasStreamLink = !sStreamLink.equals("");
		}
		public void setHasPhotosLink(String sPhotosLink)
		{
			mHasPhotosLink = !sPhotosLink.equals("");
		}
		public void setHasVideosLink(String sVideosLink)
		{
			mHasVideosLink = !sVideosLink.equals("");
		}
		
		/**
		 * Logs an exit event, then finishes the activity; onDestroy then tells the page
		 * Device_executeEXIT.
		 */
		public void exitApp() {
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Exit App", null, null);
			finish();
		}

		public void requestBackground() {
			Log.i(this.getClass().getSimpleName(), "requestBackground()");
			getParent().moveTaskToBack(true);
		}

		/**
		 * vibrate consults this check first, so a device without a vibrator simply does nothing.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public boolean hasVibrator() {
			return mVibrator.hasVibrator();
		}

		public void vibrate(long iMilliSec) {
			if (hasVibrator()) {
				mVibrator.vibrate(iMilliSec);
			}
		}

		public String getModel() {
			return android.os.Build.MODEL;
		}

		public String getOS() {
			return android.os.Build.VERSION.RELEASE;
		}

		public String getCarrier() {
			TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			return manager.getNetworkOperatorName();
		}

		/**
		 * Both version values were read in the constructor and are not refreshed.
		 */
		public int getVersionCode() {
			return versionNumber;
		}

		public String getVersionName() {
			return versionName;
		}

		public String getDeviceID() {
			return deviceID;
		}

		public void launchURL(String sURL) {
			if(!sURL.startsWith("http://") && !sURL.startsWith("https://"))
			{
				sURL = "http://" + sURL;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
			startActivity(browserIntent);
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Launch URL", sURL, null);
		}

		/**
		 * With an empty recipient, EXTRA_EMAIL is given an empty string rather than an array. The
		 * message/rfc822 type makes the chooser offer apps that handle mail.
		 */
		public void sendEmail(String sTo, String sSubject, String sBody) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			String aEmailList[] = { sTo };
			if(!sTo.equals(""))
			{
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			}
			else
			{
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
			}
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
			emailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
		
		/**
		 * Opens the SMS composer addressed through the "sms:" URI with the body pre-filled; the
		 * user still has to send it.
		 */
		public void sendSMS(String sTo, String sBody) {
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + sTo));
			smsIntent.putExtra("sms_body", sBody);
			startActivity(smsIntent);
		}
				
		/**
		 * ACTION_DIAL only pre-fills the dialer and places no call by itself.
		 */
		public void callPhone(String sNumber) {
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sNumber));
			startActivity(phoneIntent);
		}
		
		public void sendTweet(String sTweet, String sOldMethodURL) {
            // Looks for an installed app whose package or activity name contains "twi". If none
            // matches, the fallback URL goes through launchURL, which also logs a "Launch URL"
            // event.
            if(!initShareIntent("twi", "", sTweet))
            {
            	Log.v(this.getClass().getSimpleName(), "Can't Launch Twitter app so send via Browser");
            	launchURL(sOldMethodURL);
            }
		}
		
		/**
		 * Queries the activities that accept ACTION_SEND with an image/jpeg type. The first one
		 * whose lower-cased package or class name contains the given text is chosen, the intent is
		 * pinned to that package and shown in a chooser. Returns false when nothing handles the
		 * intent or nothing matches.
		 */
		private boolean initShareIntent(String type, String sSubject, String sText){
            boolean found = false;
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/jpeg");
              
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
              
            if (!resInfo.isEmpty()){
                for (ResolveInfo info : resInfo) {
                    if (info.activityInfo.packageName.toLowerCase().contains(type) || 
                            info.activityInfo.name.toLowerCase().contains(type) ) {
                        share.putExtra(Intent.EXTRA_SUBJECT,  sSubject);
                        share.putExtra(Intent.EXTRA_TEXT,     sText);
                        share.setPackage(info.activityInfo.packageName);
                        found = true;
                        break;
                    }
                }
                if (!found)
                    return false;
                  
                WellaLorAndroidMain.this.startActivity(Intent.createChooser(share, "Select"));
                return true;
            }
            return false;
        }
		
		/**
		 * Shows a list dialog titled with sMsg and returns -1 at once, because the choice arrives
		 * later. The tapped index is passed as a quoted string: tapping the third item with
		 * callback "onPick" loads javascript:onPick('2');. An empty callback name suppresses the
		 * call.
		 */
		public int showAlert(String sMsg, String[] aArg, final int iDefault, boolean bVal, final String callbackName)
		{
    		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

    		alert.setTitle(sMsg);
    		
    		alert.setItems(aArg, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int item) {
    				if(!"".equals(callbackName))
    				{
    					mWebView.loadUrl("javascript:" + callbackName + "('" + item + "');");
    				}
    		    }
    		});
    		alert.show();
    		return -1;
		}
		
		/**
		 * Button labels come from aArg: index 0 is positive and reports '0', index 1 is negative
		 * and reports '1', index 2 is neutral and reports '2'. Entries past the third are ignored.
		 * An empty array throws at aArg[0].
		 */
		public int showConfirm(String sMsg, String[] aArg, final int iDefault, boolean bVal, final String callbackName)
		{
    		AlertDialog.Builder confirm = new AlertDialog.Builder(mContext);

    		confirm.setMessage(sMsg);
    		confirm.setPositiveButton(aArg[0], new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				if(!"".equals(callbackName))
    				{
    					mWebView.loadUrl("javascript:" + callbackName + "('0');");
    				}
    			}
    		});
    		
    		// The negative and neutral buttons are added only when the array is long enough for
    		// them.
    		if(aArg.length > 1)
    		{
	    		confirm.setNegativeButton(aArg[1], new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				if(!"".equals(callbackName))
	    				{
	    					mWebView.loadUrl("javascript:" + callbackName + "('1');");
	    				}
	    			}
	    		});
    		}
    		
    		if(aArg.length > 2)
    		{
	    		confirm.setNeutralButton(aArg[2], new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				if(!"".equals(callbackName))
	    				{
	    					mWebView.loadUrl("javascript:" + callbackName + "('2');");
	    				}
	    			}
	    		});
    		}

    		confirm.show();
    		return -1;
		}
		
		/**
		 * Posting again with the same notifyid replaces the earlier notification. Tapping it opens
		 * MainActivity, not this activity.
		 */
		public void notifyUser(int notifyid, boolean bVibrate, boolean bLED, String sTicker, String sTitle, String sText)	{
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = sTicker;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			CharSequence contentTitle = sTitle;
			CharSequence contentText = sText;
			Intent notificationIntent = new Intent(mContext, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
			if(bVibrate)
			{
				// The vibration and light flags are OR-ed into defaults, so the system's default
				// pattern is used for each one requested.
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if(bLED)
			{
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			}
			// Auto-cancel removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(notifyid, notification);
		}

		public void clearNotifications() {
			// Removes every notification this app posted through this manager, whatever its id.
			mNotificationManager.cancelAll();
		}		

		public void showToast(String sMsg) {
			Context context = mContext;
			CharSequence text = sMsg;
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		}
		
		/**
		 * Writes to the default shared preferences that onCreate reads, so the page can set keys
		 * such as PREF_REFRESH_CONTENT. commit writes synchronously.
		 */
		public void savePref(String sPref, String sVal)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(sPref, sVal);
			prefsEditor.commit();
		}
		
		/**
		 * Returns sDefault when the key has never been stored.
		 */
		public String getPref(String sPref, String sDefault)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			return prefs.getString(sPref, sDefault);
		}
		
		/**
		 * PREF_REFRESH_CONTENT holds an interval in hours and defaults to "24". The value "-1",
		 * which onCreate writes on first runs, means "use 24 hours". It also sends the C2DM
		 * REGISTER intent when GCMRegistrar has no registration ID. A non-numeric value makes
		 * parseLong throw.
		 */
		public void startPushService()
		{
			String sPrefRefresh = getPref("PREF_REFRESH_CONTENT", "24");
			Log.i(this.getClass().getSimpleName(), "startPushService (" + sPrefRefresh + ")");
			
			if(sPrefRefresh.equalsIgnoreCase("-1"))
			{
				sPrefRefresh = "24";
				
				final String regId = GCMRegistrar.getRegistrationId(mContext);
				if (regId.equals("")) {
					Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
					registrationIntent.putExtra("app", PendingIntent.getActivity(mContext, 0, new Intent(), 0));
					registrationIntent.putExtra("sender", getResources().getString(R.string.GCM_SenderID));
					startService(registrationIntent);
				} else {
					Log.v(this.getClass().getSimpleName(), "Already registered");
				}
			}
			// Converts hours to milliseconds: "24" gives 24 × 3,600,000 = 86,400,000. A value of
			// "0" or a negative value gives no positive interval, so no alarm is set.
			long iUpdateInt = Long.parseLong(sPrefRefresh) * 1000 * 60 * 60;
			Log.i(this.getClass().getSimpleName(), "iUpdateInt = " + iUpdateInt);
			if(iUpdateInt > 0) {
				AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				// The first run is set 5 seconds from now. RTC_WAKEUP wakes the device for each
				// repeat.
				cal.add(Calendar.SECOND, 5);

				// The PendingIntent matches any earlier one, so this call replaces a previously
				// scheduled repeat instead of adding a second alarm.
				am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), iUpdateInt, startAlarmService(mContext));
			}
		}
		
		public void stopPushService()
		{
			// Cancels the alarm and stops PushService unconditionally. It unregisters only when
			// the preference already reads "0", so the page must save "0" before calling.
			String sPrefRefresh = getPref("PREF_REFRESH_CONTENT", "");
			Log.i(this.getClass().getSimpleName(), "stopPushService (" + sPrefRefresh + ")");
			AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
			am.cancel(startAlarmService(mContext));
	        mContext.stopService(new Intent(mContext, PushService.class));
	        
			if(sPrefRefresh.equalsIgnoreCase("0"))
			{
				// Unregister
				Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
				unregIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
				startService(unregIntent);
			}
		}
		
		//Builds the pending intent that starts the alarm service
		private PendingIntent startAlarmService(Context context) {
			// The same component, request code 0 and FLAG_UPDATE_CURRENT give a matching
			// PendingIntent on every call. That lets stopPushService cancel exactly what
			// startPushService scheduled.
			Intent intent = new Intent(context, PushService.class);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			return pendingIntent;
		}

		public void trackEvent(String sAction, String sLabel)
		{
			// An empty label is sent to analytics as null. The log line prints it as the text
			// "null" instead.
			if("".equals(sLabel))
			{
				sLabel = null;
			}
			myTracker.sendEvent(getResources().getString(R.string.app_name), sAction, sLabel, null);
			if(sLabel == null)
			{
				sLabel = "null";
			}
			Log.i(this.getClass().getSimpleName(), "trackEvent (" + sAction + "," + sLabel + ")");
		}
		
		public String getOSName()
		{
			// Reads the Java system property, not the Android release; getOS returns that.
			return System.getProperty("os.name");
		}
		/**
		 * These getters return string resources compiled into the app, letting the page read the
		 * owner's configuration.
		 */
		public String getOwnerUserID()
		{
			return getResources().getString(R.string.userid);
		}
		public String getOwnerUsername()
		{
			return getResources().getString(R.string.username);
		}
		public String getOwnerUserPhone()
		{
			return getResources().getString(R.string.phone);
		}
		public String getOwnerUserText()
		{
			return getResources().getString(R.string.text);
		}
		public String getOwnerUserListenLive()
		{
			return getResources().getString(R.string.listenlive);
		}
		public String getOwnerUserSite()
		{
			return getResources().getString(R.string.site);
		}
		public String getOwnerUserAppName()
		{
			return getResources().getString(R.string.app_name);
		}
		public String getOwnerUserDesc()
		{
			return getResources().getString(R.string.description);
		}
		public String getOwnerUserEmail()
		{
			return getResources().getString(R.string.email);
		}
		public String getOwnerUserFB()
		{
			return getResources().getString(R.string.facebook);
		}
		public String getOwnerUserTwitter()
		{
			return getResources().getString(R.string.twitter);
		}
		public String getOwnerUserYoutube()
		{
			return getResources().getString(R.string.youtube);
		}
		public String getOwnerUserAID()
		{
			return getResources().getString(R.string.aid);
		}
		public String getInitQueryString()
		{
			return getResources().getString(R.string.initQueryString);
		}
	}

	/**
	 * The bridge is registered before the page loads, so page scripts can find Android as soon as
	 * they run. After that, the web storage settings are applied and ads and push setup run. The
	 * network request for the zone ID runs on this thread and blocks until it returns or fails.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(this.getClass().getSimpleName(), "Start");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mWebView.loadUrl("file:///android_asset/www/index.html");
		
		//Fix for exceeding local database quota
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);
		// Replaces the plain chrome client set above. Whenever the database quota is exceeded, it
		// grants 5 × 1024 × 1024 = 5,242,880 bytes, whatever size was requested.
		mWebView.setWebChromeClient(new WebChromeClient(){
	        @Override
	        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
	            quotaUpdater.updateQuota(5 * 1024 * 1024);         
	        }
	    });

		// Defaults that stay in place until the page reports its state through the bridge setters.
		mCurrPage = "divBlogs";
		mHasOwnerPhone 	= false;
		mHasOwnerText 	= false;
		mHasStreamLink 	= false;
		mHasPhotosLink 	= false;
		mHasVideosLink 	= false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Ask Publisher ID from Remote Server; if the response is too long, use the one saved previously
		String sURL = getResources().getString(R.string.url_publisherid) + "&id=" + getResources().getString(R.string.userid) + "&username=" + getResources().getString(R.string.username);
		// sendRequest returns "" on any failure. An empty string is not longer than 50 characters,
		// so it is kept, and no ad loads on that run.
		String sZoneID = sendRequest(sURL);
		
		// A response over 50 characters is not taken as an ID; the last saved AdPublisherID is
		// used instead.
		if(sZoneID.length() > 50) 	{
			sZoneID = prefs.getString("AdPublisherID"	, "");
		}
		Log.i(this.getClass().getSimpleName(), "Zone ID: " + sZoneID);
		
		// A bOverrideAd resource of "Y" skips ads entirely. A zone of "0" or "" also shows none.
		if(!getResources().getString(R.string.bOverrideAd).equals("Y")) //If the app doesn't override the ads
		{
			if(!sZoneID.equals("0") && !sZoneID.equals("")) //if publisherid response isn't ignore tag or doesn't empty
			{
				Log.i(this.getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
				if(sZoneID.startsWith("mm")) //if from response starts with mm, it mean Millenial Media publisher id
				{
					Log.i(this.getClass().getSimpleName(), "Load Millennial Media");

					adViewMM = new MMAdView(this);
					
					// replace removes every "mm" in the string, not just the prefix; "mm12345"
					// becomes "12345".
					String sZoneIDalt = sZoneID.replace("mm", "");
					
					adViewMM.setApid(sZoneIDalt);
					adViewMM.setId(MMSDK.getDefaultAdId());
					
					// Pick the largest ad size that fits the screen.
					int adWidth = BANNER_AD_WIDTH;
					int adHeight = BANNER_AD_HEIGHT;
					// Picks the widest size that fits. For example, a screen 1080 px wide at
					// density 2.0 fails 728 dp (1456 px) but fits 480 dp (960 px), so it gets
					// 480×60.
					if (canFit(IAB_LEADERBOARD_WIDTH)) {
						adWidth = IAB_LEADERBOARD_WIDTH;
						adHeight = IAB_LEADERBOARD_HEIGHT;
					} else if (canFit(MED_BANNER_WIDTH)) {
						adWidth = MED_BANNER_WIDTH;
						adHeight = MED_BANNER_HEIGHT;
					}
					adViewMM.setWidth(adWidth);
					adViewMM.setHeight(adHeight);
					Log.i(this.getClass().getSimpleName(), "Placement Width = " + adWidth + ", Height = " + adHeight);

					// Set the view's layout params so the ad view is centered
					// at the top of the container.
					int adViewWidthPx = (int) TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									adWidth, getResources()
											.getDisplayMetrics());
					// Converts with the same display metrics canFit uses, so the layout box
					// matches the size that was tested.
					int adViewHeightPx = (int) TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									adHeight, getResources()
											.getDisplayMetrics());
					RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(R.id.admob);
					RelativeLayout.LayoutParams mmLayoutParams = new RelativeLayout.LayoutParams(
							adViewWidthPx, adViewHeightPx);
					mmLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					mmLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					adRelativeLayout.addView(adViewMM, mmLayoutParams);

					// Create the metadata HashMap.
					Map<String, String> metaDataMap = new HashMap<String, String>();
					metaDataMap.put("keywords", getResources().getString(R.string.description));

					// Create the MMRequest object.
					MMRequest request = new MMRequest();

					// Add the keywords to the MMRequest object.
					request.setMetaValues(metaDataMap);
					adViewMM.setMMRequest(request);

					// Setup the listener and fetch an ad.
					adViewMM.setListener(new AdListener(adRelativeLayout, adViewHeightPx));
					adViewMM.getAd();
				}
				else
				{
					Log.i(this.getClass().getSimpleName(), "Load AdMob");
					// The SDK sizes a SMART_BANNER itself and places it in the same container used
					// for Millennial Media.
					adView = new AdView(this, AdSize.SMART_BANNER, sZoneID);
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.admob);
					layout.addView(adView);
					AdRequest adRequest = new AdRequest();
					adView.loadAd(adRequest);
				}
			}
		}

		
		//save the publisher ID for this session
		if(!sZoneID.equals("")) 	{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("AdPublisherID"	, sZoneID); 
			editor.commit();
		}
		
		// Make sure the device has the proper dependencies.
		String sPushRegistered = prefs.getString("PUSH_REGISTERED","");
		if(sPushRegistered.equalsIgnoreCase("") && !prefs.getString("PREF_REFRESH_CONTENT", "").equalsIgnoreCase("0")){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("PREF_REFRESH_CONTENT", "-1");
			editor.commit();				
			
			// checkDevice and checkManifest throw when the device lacks GCM support or the
			// manifest is not set up for it.
			GCMRegistrar.checkDevice(this);
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				// Automatically registers application on startup.
				GCMRegistrar.register(this, getResources().getString(R.string.GCM_SenderID));
			} else {
				// Device is already registered on GCM.
				Log.v(this.getClass().getSimpleName(), "Already registered");
			}			
		}
		
		// The activity's tracker must exist before onStart, which runs after onCreate and sends a
		// screen view.
		mGaInstance = GoogleAnalytics.getInstance(this);
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		
		// Only the Millennial Media path needs the refresh handler; an AdMob view has none.
		if(adViewMM != null)
		{
			mmHandler = new RefreshHandler(adViewMM);
		}
	}
	
	/**
	 * Converts the ad width from dp to pixels with the screen density and compares it with the
	 * full screen width; at density 1.5, 728 dp needs 1092 px.
	 */
	protected boolean canFit(int adWidth) {
		int adViewWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				adWidth, getResources().getDisplayMetrics());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels >= adViewWidthPx;
	}

	@Override
	public void onStart(){
		super.onStart();
		// Sends one screen view each time the activity becomes visible.
		myTracker.sendView(getResources().getString(R.string.app_name));
	}

	@Override
	protected void onPause(){
		super.onPause();

		// Tells the page it has left the foreground and pauses ad refresh; onResume does the
		// reverse.
		mWebView.loadUrl("javascript:setForegroundGlobal(false);");
		if(mmHandler != null) mmHandler.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
		mWebView.loadUrl("javascript:Device_executeFOREGROUND();");
		if(mmHandler != null) mmHandler.onResume();
	}

	@Override
	public void onBackPressed() {
		Log.i(this.getClass().getSimpleName(), "onBackPressed()");
		// super is not called, so Back never closes the activity by itself. The page decides, and
		// it can call exitApp.
		mWebView.loadUrl("javascript:Device_executeKEYBACK();");
	}

	@Override
	public void onDestroy() {
		// The page is notified before the AdMob view is destroyed and the activity torn down.
		mWebView.loadUrl("javascript:Device_executeEXIT();");
		
		//Destroy the AdMob view
		if (adView != null)
		{
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and re-inflated on every preparation so it follows mCurrPage. An
		// unknown page falls back to the main menu.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		if(mCurrPage.equals("divBlogs")) {
			inflater.inflate(R.menu.main_menu, menu);
		} else if(mCurrPage.equals("divBlogPage")) {
			inflater.inflate(R.menu.blog_menu, menu);
		} else if(mCurrPage.equals("divOptionsPage")) {
			inflater.inflate(R.menu.options_menu, menu);
		} else if(mCurrPage.equals("divAboutPage")) {
			inflater.inflate(R.menu.about_menu, menu);
		} else {
			inflater.inflate(R.menu.main_menu, menu);
		}

		// The flags only turn items on. An item missing from the inflated menu gives null and is
		// skipped, and a false flag leaves the XML default visibility.
		if(mHasOwnerPhone == true) {
			MenuItem objCall = menu.findItem(R.id.phoneCall);
			if (objCall != null) {
				objCall.setVisible(true);
			}
		}
		if(mHasOwnerText == true) {
			MenuItem objText = menu.findItem(R.id.phoneText);
			if (objText != null) {
				objText.setVisible(true);
			}
		}
		if(mHasStreamLink == true) {
			MenuItem objStream = menu.findItem(R.id.stream);
			if (objStream != null) {
				objStream.setVisible(true);
			}
		}
		if(mHasPhotosLink == true) {
			MenuItem objPhotos = menu.findItem(R.id.photos);
			if (objPhotos != null) {
				objPhotos.setVisible(true);
			}
		}
		if(mHasVideosLink == true) {
			MenuItem objVideos = menu.findItem(R.id.videos);
			if (objVideos != null) {
				objVideos.setVisible(true);
			}
		}	

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each known item calls a page function. Most also log a "Menu" event; back, save and
		// stream log nothing. Any other id goes to super.
		boolean bReturn = true;

		if (item.getItemId() == R.id.refresh){
			mWebView.loadUrl("javascript:getBlogs();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Refresh Blogs", null);
		} else if (item.getItemId() == R.id.about){
			mWebView.loadUrl("javascript:PAGE_AboutPage();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "About Page", null);
		} else if (item.getItemId() == R.id.options){
			mWebView.loadUrl("javascript:PAGE_OptionsPage();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Options Page", null);
		} else if (item.getItemId() == R.id.recommend){
			mWebView.loadUrl("javascript:sendRecommend();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Recommend", null);
		} else if (item.getItemId() == R.id.site){
			mWebView.loadUrl("javascript:launchSite();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Launch Site", null);
		} else if (item.getItemId() == R.id.upgrade){
			mWebView.loadUrl("javascript:CheckUpgradeMenu();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Check For Upgrades", null);
		} else if (item.getItemId() == R.id.feedback){
			mWebView.loadUrl("javascript:sendFeedack();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Send Feedback", null);
		} else if (item.getItemId() == R.id.back){
			mWebView.loadUrl("javascript:ReturnToMainPage();");
		} else if (item.getItemId() == R.id.share){
			mWebView.loadUrl("javascript:ShareBlog();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Blogs Page", "Share Blog", null);
		} else if (item.getItemId() == R.id.save){
			mWebView.loadUrl("javascript:SaveOptions();") ;
		} else if (item.getItemId() == R.id.phoneCall){
			mWebView.loadUrl("javascript:phoneCall();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Phone Call", null);
		} else if (item.getItemId() == R.id.phoneText){
			mWebView.loadUrl("javascript:phoneText();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Phone Text", null);
		} else if (item.getItemId() == R.id.stream){
			mWebView.loadUrl("javascript:launchListenLive();");
		} else if (item.getItemId() == R.id.rate){
			mWebView.loadUrl("javascript:rateThisApp();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Rate This App", null);
		} else if (item.getItemId() == R.id.photos){
			mWebView.loadUrl("javascript:launchPhotos();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Launch Photos", null);
		} else if (item.getItemId() == R.id.videos){
			mWebView.loadUrl("javascript:launchVideos();");
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Menu", "Launch Videos", null);
		} else {
			bReturn = super.onOptionsItemSelected(item);
		}

		return bReturn;
	}

	/**
	 * Sends a synchronous GET carrying a BVAPPNAME header set to the username resource.
	 * BasicResponseHandler returns the body for success codes and throws for status 300 or above.
	 * Any exception is printed and leaves the result as "". The client is shut down after each
	 * call because it is not reused.
	 */
	private String sendRequest(String sURL) {
		Log.i(this.getClass().getSimpleName(), "Send Request: " + sURL);
		String sResponse = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(sURL);
		request.addHeader("BVAPPNAME", getResources().getString(R.string.username));
		ResponseHandler<String> handler = new BasicResponseHandler();
		try {
			sResponse = httpClient.execute(request, handler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		Log.i(this.getClass().getSimpleName(), "Response: " + sResponse);
		return sResponse;
	}	

}
