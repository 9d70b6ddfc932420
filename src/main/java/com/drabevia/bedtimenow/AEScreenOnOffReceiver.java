/*
 * Watches screen-off and screen-on broadcasts and passes the latest state to AEScreenOnOffService
 * as the boolean extra "screen_state". On screen-on, if locking is enabled and the current time
 * lies inside the start–end window stored in SQLHelper, it re-arms the StartReceiver alarm at the
 * stored start time, attaches the end time, and writes that start time back.
 */
package com.drabevia.bedtimenow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AEScreenOnOffReceiver extends BroadcastReceiver {

	/**
	 * Kept on the receiver instance, so any action other than these two forwards whatever value
	 * the field already holds.
	 */
	private boolean screenOff;

	@Override
	public void onReceive(Context context, Intent intent) {
		long endTime = SQLHelper.getInstance().getEndTime();
		long startTime = SQLHelper.getInstance().getStartTime();

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			screenOff = true;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			screenOff = false;
			if (AppPreferences.getInstance().getEnabled()) {
				// Both bounds are inclusive. For a 22:00–06:00 window, a screen-on at 23:00
				// re-arms the alarm and one at 21:59 does not; the start time has already passed,
				// so the RTC alarm is delivered at once.
				if (startTime <= System.currentTimeMillis()) {
					if (endTime >= System.currentTimeMillis()) {
						/*
						 * screen turned on inside the locked period: re-arm the
						 * start alarm
						 */
						setAlarm(context, startTime, endTime);
					}
				}
			}
		}
		Intent i = new Intent(context, AEScreenOnOffService.class);
		i.putExtra("screen_state", screenOff);
		context.startService(i);
	}

	/*
	 * sets the start alarm and stores the start time
	 */
	private void setAlarm(Context context, long startTime, long endTime) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, StartReceiver.class);
		intent.putExtra("endTime", endTime);
		// FLAG_CANCEL_CURRENT replaces any pending broadcast under the start request code, so only
		// this alarm stays armed.
		PendingIntent sender = PendingIntent.getBroadcast(
				context.getApplicationContext(), AppPreferences.getInstance()
						.getStartNotificationCode(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		am.set(AlarmManager.RTC_WAKEUP, startTime, sender);
		SQLHelper.getInstance().insertStartTime(startTime);
	}

	private String getTimeFromMillis(long currentTimeMillis) {
		Date date = new Date(currentTimeMillis);
		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy:MM:dd hh:mm a");
		String time = formatter1.format(date);
		return time;
	}
}
