/*
 * Exercises the broadcast receivers with a window written straight into SQLHelper: the end alarm
 * armed by LockScreenActivity, BOOT_COMPLETED, and SCREEN_ON relayed through AEScreenOnOffService.
 * Boot and screen-on should re-arm the start alarm only when now lies inside the stored window and
 * AppPreferences says enabled.
 */
package com.drabevia.bedtimenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

public class ReceiversTest extends AppTestCase {

	private static final long HOUR = AlarmManager.INTERVAL_HOUR;

	private void storeWindow(long start, long end) {
		SQLHelper.getInstance().insertStartTime(start);
		SQLHelper.getInstance().insertEndTime(end);
	}

	@Test
	public void endAlarmUnlocksMovesTheWindowADayOnAndEndsTheApp() throws Exception {
		long now = System.currentTimeMillis();
		// A window that began eight hours ago and ends in an hour, so now lies inside it.
		storeWindow(now - 8 * HOUR, now + HOUR);
		Robolectric.buildActivity(LockScreenActivity.class,
				new Intent(app, LockScreenActivity.class).putExtra("endTime", now + HOUR)).setup();
		ScheduledAlarm end = alarms().getNextScheduledAlarm();
		assertEquals(now + HOUR, end.triggerAtTime);

		fire(end);
		assertFalse(AppPreferences.getInstance().getEnabled());
		// Both ends move on by exactly INTERVAL_DAY, one day in milliseconds.
		assertEquals(now - 8 * HOUR + AlarmManager.INTERVAL_DAY, SQLHelper.getInstance().getStartTime());
		assertEquals(now + HOUR + AlarmManager.INTERVAL_DAY, SQLHelper.getInstance().getEndTime());
		ScheduledAlarm nextStart = alarms().peekNextScheduledAlarm();
		// The next start alarm is armed at the moved start, sixteen hours from now.
		assertEquals(now - 8 * HOUR + AlarmManager.INTERVAL_DAY, nextStart.triggerAtTime);
		Intent close = nextStartedActivity();
		assertEquals(LockScreenActivity.class.getName(), close.getComponent().getClassName());
		assertTrue(close.hasExtra("finish"));
		// Creating the lock screen from that closing intent must leave the flag off, not turn it
		// back on.
		Robolectric.buildActivity(LockScreenActivity.class, close).create();
		assertFalse(AppPreferences.getInstance().getEnabled());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void bootInsideTheWindowWhileEnabledRearmsTheStart() throws Exception {
		long now = System.currentTimeMillis();
		AppPreferences.getInstance().setEnabled(true);
		storeWindow(now + HOUR, now + 2 * HOUR);
		// The window starts an hour from now, so a boot outside it arms nothing.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull(alarms().peekNextScheduledAlarm());

		// Now lies inside the window, so the start alarm comes back at the stored start, an hour
		// in the past.
		storeWindow(now - HOUR, now + HOUR);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertStartAlarmOpensLockScreen(now - HOUR, now + HOUR);
	}

	@Test
	public void screenOnInsideTheWindowWhileEnabledRearmsTheStart() throws Exception {
		long now = System.currentTimeMillis();
		// The lock screen is built only for its AEScreenOnOffService start, whose intent then
		// creates the service and registers its receiver.
		Robolectric.buildActivity(LockScreenActivity.class).setup();
		Robolectric.buildService(AEScreenOnOffService.class, shadowOf(app).getNextStartedService())
				.create();

		storeWindow(now + HOUR, now + 2 * HOUR);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertNull(alarms().peekNextScheduledAlarm());

		storeWindow(now - HOUR, now + HOUR);
		// Inside the window but disabled, so still nothing is armed.
		AppPreferences.getInstance().setEnabled(false);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertNull(alarms().peekNextScheduledAlarm());

		AppPreferences.getInstance().setEnabled(true);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertStartAlarmOpensLockScreen(now - HOUR, now + HOUR);
	}
}
