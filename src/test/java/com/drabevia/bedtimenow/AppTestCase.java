/*
 * Resets the AppPreferences and SQLHelper singletons before each test and gives subclasses helpers
 * over Robolectric shadows: the alarm queue, firing alarms, sending broadcasts, draining the main
 * looper, reading started activities and clicking views. Helpers that send something idle the
 * looper themselves, so a test can assert their effects at once.
 */
package com.drabevia.bedtimenow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

/** Runs each test in a fresh app, with no network unless a test brings one up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application app;

	@Before
	public void freshApp() throws Exception {
		// AppPreferences and SQLHelper keep the first test's context in a static field: drop it.
		for (Class<?> cached : new Class<?>[] { AppPreferences.class, SQLHelper.class }) {
			// Reaches the private field named instance by reflection; renaming that field in
			// either class makes every test fail here with NoSuchFieldException.
			Field instance = cached.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Plays the system's part when an alarm goes off: sends its broadcast and lets it run. */
	protected void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		// send() delivers the alarm's PendingIntent, and idle then runs whatever that posted to
		// the main looper.
		alarm.operation.send();
		idle();
	}

	/** The start alarm is armed at start and, fired, opens the lock screen until end. */
	protected void assertStartAlarmOpensLockScreen(long start, long end) throws Exception {
		// Peeks rather than takes, so the alarm stays in the queue for later assertions.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(start, alarm.triggerAtTime);
		fire(alarm);
		Intent lock = nextStartedActivity();
		assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(end, lock.getLongExtra("endTime", 0));
	}

	protected void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent nextStartedActivity() {
		// Takes the oldest unread start from the shadow application's queue, so each call moves on
		// to the next one.
		return shadowOf(app).getNextStartedActivity();
	}

	protected static void tap(Activity activity, int... ids) {
		for (int id : ids) {
			View view = activity.findViewById(id);
			// A missing id gives null here and a NullPointerException.
			view.performClick();
		}
	}
}
