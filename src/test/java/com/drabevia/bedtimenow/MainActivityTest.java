/*
 * Drives MainActivity through real taps: setWindow sets both pickers to whole hours and taps Set.
 * The tests then read the window back from SQLHelper, follow its start alarm to the lock screen,
 * clear the window, and check that a pattern saved here is the one UnlockActivity accepts.
 */
package com.drabevia.bedtimenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class MainActivityTest extends AppTestCase {

	private MainActivity setWindow(int startHour, int endHour) {
		MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TimePicker) settings.findViewById(R.id.startPicker)).setCurrentHour(startHour);
		((TimePicker) settings.findViewById(R.id.startPicker)).setCurrentMinute(0);
		((TimePicker) settings.findViewById(R.id.endPicker)).setCurrentHour(endHour);
		((TimePicker) settings.findViewById(R.id.endPicker)).setCurrentMinute(0);
		tap(settings, R.id.set);
		return settings;
	}

	private static int hourOf(long time) {
		// Reads the hour in the default time zone, the same Calendar.getInstance that MainActivity
		// builds its times from.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	@Test
	public void setStoresTheComingWindowAndItsStartAlarmOpensTheLockScreen() throws Exception {
		setWindow(22, 6);
		assertFalse(AppPreferences.getInstance().getFirstTimeLaunch());
		long start = SQLHelper.getInstance().getStartTime();
		long end = SQLHelper.getInstance().getEndTime();
		assertEquals(22, hourOf(start));
		assertEquals(6, hourOf(end));
		// The start is the next 22:00: after now and at most a day ahead.
		assertTrue(start > System.currentTimeMillis()
				&& start <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
		// 06:00 falls on the next morning, 8 hours after the 22:00 start.
		assertTrue(end > start && end < start + AlarmManager.INTERVAL_DAY);
		assertStartAlarmOpensLockScreen(start, end);
	}

	@Test
	public void clearEmptiesTheWindowAndCancelsItsAlarm() {
		MainActivity settings = setWindow(23, 5);
		tap(settings, R.id.clear);
		assertEquals(0, SQLHelper.getInstance().getStartTime());
		assertEquals(0, SQLHelper.getInstance().getEndTime());
		// An empty queue shows that Clear cancelled every alarm that Set armed.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void patternSetHereReplacesTheDefaultOne() {
		MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The default pattern in reverse order; the toast appears after the fourth distinct
		// button.
		tap(settings, R.id.rightbottom, R.id.leftbottom, R.id.right, R.id.left);
		assertEquals("Pattern set", ShadowToast.getTextOfLatestToast());

		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
		// The default order is now refused, and only the new one opens settings.
		tap(unlock, R.id.left, R.id.right, R.id.rightbottom, R.id.leftbottom);
		assertEquals("Pattern mismatch , try again", ShadowToast.getTextOfLatestToast());
		tap(unlock, R.id.rightbottom, R.id.leftbottom, R.id.right, R.id.left);
		assertTrue(unlock.isFinishing());
	}
}
