/*
 * Ends a locked period. It clears the enabled flag, moves the stored window forward by one day and
 * arms the next start alarm, then wakes the screen. Next it sends LockScreenActivity a "finish"
 * launch so that activity closes, and 2.5 seconds later it kills the app's own process.
 * setRecursiveAlarm is the shared step that saves a window's times and schedules its StartReceiver
 * alarm.
 */
package com.drabevia.bedtimenow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

public class EndReceiver extends BroadcastReceiver {

	private PowerManager.WakeLock mWakeLock;
	@Override
	public void onReceive(Context context, Intent intent) {
		AppPreferences.getInstance().setEnabled(false);
		long startTime = SQLHelper.getInstance().getStartTime();
		long endTime = SQLHelper.getInstance().getEndTime();
		// INTERVAL_DAY is a fixed 86,400,000 ms, so a 22:00–06:00 window becomes the same clock
		// times on the next day only when no clock change falls in between.
		setRecursiveAlarm(context, startTime + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY + endTime);

		PowerManager mPowerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time instead of only keeping it on.
		int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP;
		mWakeLock = mPowerManager.newWakeLock(flags, "tag");
		mWakeLock.acquire();
		endActivity(context);
		// onReceive runs on the main thread, so the kill is posted there and runs after the 2500
		// ms delay, once the finish launch has been sent.
		Handler h = new Handler();
		Runnable run = new Runnable() {
			public void run() {
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
			}
		};
		h.postDelayed(run, 2500);
	}

	private void endActivity(Context context) {
		Intent dialogIntent = new Intent(context, LockScreenActivity.class);
		dialogIntent.putExtra("finish", "finish");
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialogIntent);
	}

	/*
	 * stores the window's times and sets its start alarm; MainActivity arms a new window with it too
	 */
	static void setRecursiveAlarm(Context context, long time, long endTime) {
		// Both times are saved even when the start is already past; in that case no alarm is armed
		// below.
		SQLHelper.getInstance().insertStartTime(time);
		SQLHelper.getInstance().insertEndTime(endTime);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, StartReceiver.class);
		intent.putExtra("endTime", endTime);
		// FLAG_UPDATE_CURRENT keeps any pending intent under the start code but replaces its
		// extras, so the new endTime is delivered.
		PendingIntent sender = PendingIntent.getBroadcast(
				context.getApplicationContext(), AppPreferences.getInstance()
						.getStartNotificationCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		if (time > System.currentTimeMillis()) {
			am.set(AlarmManager.RTC_WAKEUP, time, sender);
		}
	}
}
