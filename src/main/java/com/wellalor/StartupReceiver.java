/*
 * Schedules a repeating alarm that starts PushService, using the same PREF_REFRESH_CONTENT hours
 * setting that the service reads.
 */
package com.wellalor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class StartupReceiver extends BroadcastReceiver
{
 	@Override
	public void onReceive(Context context, Intent intent)
	{
 		Log.i(this.getClass().getSimpleName(), "StartupReceiver OnReceive");

 		SharedPreferences mPreferences;
 		
 		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
 		// Same parsing as PushService: a missing value or "-1" means 24 hours, which is 86,400,000
 		// ms.
 		String sTemp = mPreferences.getString("PREF_REFRESH_CONTENT", "24");
        if (sTemp.equals("-1"))
        	sTemp = "24";
 		
        // Update Intervals are in milliseconds.
 		long iUpdateInt = (Long.parseLong(sTemp)) * 1000 * 60 * 60;

 		Log.i(this.getClass().getSimpleName(), "iUpdateInt = " + iUpdateInt);
		 		
 		// Check to see if we need to run the Service...
 		if (iUpdateInt > 0)
 		{
 			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
 			Calendar calendar = Calendar.getInstance();
 			calendar.setTimeInMillis(System.currentTimeMillis());
 			calendar.add(Calendar.SECOND, 5);
 			// RTC fires by wall-clock time without waking the device; the first start comes 5
 			// seconds from now and then repeats every iUpdateInt ms.
 			alarmMgr.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), iUpdateInt, startAlarmService(context));
 		}
 		
	}
	
	private PendingIntent startAlarmService(Context context)
	{
        Intent intent = new Intent(context, PushService.class);
        // A fixed request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // receive, so setRepeating replaces any earlier alarm instead of adding one.
        PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return sender;
	}

}
