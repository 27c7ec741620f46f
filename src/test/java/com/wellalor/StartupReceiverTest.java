package com.wellalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {

	@Test
	public void bootSchedulesTheRepeatingAlarmForThePollingService() {
		Application app = RuntimeEnvironment.getApplication();
		// "-1" is what the main tab stores on first run: the default interval with push registration.
		// After a reboot it is read back from the prefs file, a string of its own, not the literal.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_REFRESH_CONTENT", new String("-1")).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idleUntil(() -> true);

		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(24L * 60 * 60 * 1000, alarm.interval);
		assertEquals(PushService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
