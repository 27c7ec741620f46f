/*
 * Polls a web endpoint on a Timer for the newest blog id and posts a notification when that id is
 * above the one stored in preferences. onCreate builds both request URLs from string resources,
 * and onStartCommand turns the PREF_REFRESH_CONTENT hours into a millisecond period and starts the
 * poll. Each poll calls sendRequest for the latest id, fetches the headline and story for a new
 * id, and passes them to notifyUser. The Timer thread and the service share the preferences, the
 * URLs and iBlogIDNotified, and onDestroy cancels the Timer.
 */
package com.wellalor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class PushService extends Service
{

	private NotificationManager mNotificationManager;
	/**
	 * One Timer whose background thread runs every poll; onDestroy cancels it.
	 */
	private Timer timer = new Timer();
	private SharedPreferences mPreferences;
 	/**
 	 * Poll period in milliseconds, set by onStartCommand before pollForUpdates reads it.
 	 */
 	private long UPDATE_INTERVAL = 0;
 	private long LATEST_BLOGID = 0;
 	private String OWNER_USERID;
 	private String OWNER_USERNAME;
 	private String URL_LATEST_BLOGID_g;
 	private String URL_BLOG_DETAILS_g;
 	/**
 	 * Last blog id a notification was posted for, so a later poll returning the same id posts
 	 * nothing new while this instance lives.
 	 */
 	private int iBlogIDNotified = 0;

		
	
	@Override
	public void onCreate()
 	{
		super.onCreate();
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Read in Build Info Strings.
	    OWNER_USERID = getResources().getString(R.string.userid);
	    OWNER_USERNAME = getResources().getString(R.string.username);
 	    URL_LATEST_BLOGID_g = getResources().getString(R.string.url_latest_blogid);
	    URL_BLOG_DETAILS_g = getResources().getString(R.string.url_latest_blogdetails);

	    
	    // Validate Build Info Strings.
	    if (URL_LATEST_BLOGID_g.equals("") || URL_BLOG_DETAILS_g.equals(""))
	    	this.stopSelf();
	    else
	    {
	    	// Both request URLs get the owner id and username as extra query parameters, appended
	    	// to the resource value as is.
	    	URL_LATEST_BLOGID_g = URL_LATEST_BLOGID_g + "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
	    	URL_BLOG_DETAILS_g = URL_BLOG_DETAILS_g + "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;	    	
	    	Log.i(this.getClass().getSimpleName(), "PushService Created");
	    }
 	}
	 	
 	
 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId)
 	{
 		// Get the Update Interval.
 		Log.i(this.getClass().getSimpleName(), "PushService Starting");
 		
 		// The preference holds whole hours as a string; a missing value gives "24", and "-1" is
 		// also mapped to 24.
 		String sTemp = mPreferences.getString("PREF_REFRESH_CONTENT", "24");
        if (sTemp.equals("-1"))
        	sTemp = "24";
 		
        // Update Intervals are in milliseconds.
 		UPDATE_INTERVAL = (Long.parseLong(sTemp)) * 1000 * 60 * 60;

 		// For example "24" gives 24 * 1000 * 60 * 60 = 86,400,000 ms; Long.parseLong makes the
 		// whole product a long. A value of "0" or below leads to the stop below.
 		Log.i(this.getClass().getSimpleName(), "Update Interval = " + UPDATE_INTERVAL);
 		
        // Check to see if we need to run the Service...
 		if (UPDATE_INTERVAL <= 0)
 		{
 			// With no positive period there is nothing to schedule, and START_NOT_STICKY keeps the
 			// system from recreating the service.
 			stopSelf();
 			return START_NOT_STICKY;
 		}
 		
 		
        pollForUpdates();        
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
 	}
 	
 	
 	private void pollForUpdates()
 	{
 		// We're going to poll in a scheduled effort for updates.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
            	// Runs on the Timer thread, so this blocking HTTP call stays off the main thread;
            	// an empty reply skips the run.
            	String sResp = sendRequest(URL_LATEST_BLOGID_g);
            	if (!sResp.equals(""))
            	{
            		// A non-numeric reply, such as an error page, skips this poll; the Timer keeps running.
            		int iBlogID;
            		try
            		{
            			iBlogID = Integer.parseInt(sResp.trim());
            		}
            		catch (NumberFormatException e)
            		{
            			return;
            		}
            		
            		// Check the BlogID against the latest BlogID stored in the preferences.
            		String sTemp = mPreferences.getString("LATEST_BLOGID", "0");
            		// The stored id is read again on every run, so a change to the preference
            		// takes effect on the next poll.
            		LATEST_BLOGID = Integer.parseInt(sTemp); 

            		if (iBlogID > LATEST_BLOGID && iBlogID != iBlogIDNotified)
            		{
            			// Get the verbose headline and story (so they look nice!)
            			String sHeadline;
            			String sStory;
            			// The details reply is split on ";;;" into headline and story; any other
            			// shape, such as "" from a failed request (one part), falls back to the
            			// app name and a fixed text.
            			String[] spliter = sendRequest(URL_BLOG_DETAILS_g + "&blogid=" + iBlogID).split(";;;");
            			if (spliter.length == 2)
            			{
            				sHeadline = spliter[0];
            				sStory = spliter[1];
            			}
            			else
            			{
            				sHeadline = getResources().getString(R.string.app_name);
            				sStory = "New Content Available";
            			}
            				
            			boolean bVibrate;
            			boolean bVisualNotify;
            			// Each flag is on only when its preference string is exactly "1".
            			bVibrate = "1".equals(mPreferences.getString("PREF_VIBRATE", "0"));
            			bVisualNotify = "1".equals(mPreferences.getString("PREF_VISUAL_NOTIFY", "0"));
            			
            			// Notify the user.
            			notifyUser(iBlogID, bVibrate, bVisualNotify, sHeadline, sHeadline, sStory);
           			
            			// Store this notification result.
            			iBlogIDNotified = iBlogID;
            			
            			Log.i(this.getClass().getSimpleName(), "Notified User = " + iBlogID);
            		}
            	}
            }
            
        }, 0, UPDATE_INTERVAL);

        Log.i(this.getClass().getSimpleName(), "Timer started.");

 	}
 	
 	
 	/**
 	 * Uses the blog id as the notification id, so each new id gets its own entry and posting an id
 	 * again replaces it. Tapping the entry opens MainActivity, and FLAG_AUTO_CANCEL then removes
 	 * it. Vibration and lights use the system defaults.
 	 */
 	public void notifyUser(int notifyid, boolean bVibrate, boolean bLED, String sTicker, String sTitle, String sText)
 	{
 		int icon = R.drawable.ic_launcher;        // icon from resources
 		CharSequence tickerText = sTicker;              // ticker-text
        long when = System.currentTimeMillis();         // notification time
        CharSequence contentTitle = sTitle;  // message title
        CharSequence contentText = sText;      // message text

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 with no flags, so every notification gets the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,0);

        // the next two lines initialize the Notification, using the configurations above
        Notification notification = new Notification(icon, tickerText, when);
        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
        
        if (bVibrate) notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (bLED) notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(notifyid, notification);
 	}
 	
 	
 	/**
 	 * Runs a blocking GET and returns the body as text. BasicResponseHandler throws for any status
 	 * of 300 or above. That error or any I/O failure is only logged and leaves the result "",
 	 * which the poll treats as no update.
 	 */
 	private String sendRequest(String sURL)
 	{
 		Log.i(this.getClass().getSimpleName(), "Send Request: " + sURL);
 		
    	String sResponse = "";

		HttpClient httpClient = new DefaultHttpClient(); 
		HttpGet request = new HttpGet(sURL);
		ResponseHandler<String> handler = new BasicResponseHandler();
		try
		{
		  sResponse = httpClient.execute(request, handler);
		}
		catch (ClientProtocolException e)
		{
		  e.printStackTrace();
		}
		catch (IOException e)
		{
		  e.printStackTrace();
		}
		
		// A new client is built for each call, so its connection manager is shut down here after
		// both success and failure.
		httpClient.getConnectionManager().shutdown();

		Log.i(this.getClass().getSimpleName(), "Response: " + sResponse);

		return sResponse;
 	}

	// This is the old onStart method that will be called on the pre-2.0
	// platform.  On 2.0 or later we override onStartCommand() so this
	// method will not be called.
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}
	
 	
	@Override
	public IBinder onBind(Intent arg0)
	{
		// No binding provided
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling stops all future polls; a run already in progress still finishes.
		if (timer != null)
			timer.cancel();
		
 		Log.i(this.getClass().getSimpleName(), "PushService Destoyed");

	}
	
}
