/*
 * Reads the stored start and end times on any broadcast it receives. When the feature is enabled
 * and the current time lies between them, it schedules a wakeup alarm at the start time that hands
 * the end time to StartReceiver.
 */
package com.drabevia.bedtimenow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartMyServiceAtBootReceiver extends BroadcastReceiver {

	private int REQUEST_CODE;

	@Override
	public void onReceive(Context context, Intent intent) {

		// get the start time and end time from the database

		long endTime = SQLHelper.getInstance().getEndTime();
		long startTime = SQLHelper.getInstance().getStartTime();
		
		if (AppPreferences.getInstance().getEnabled()) {
		// Both bounds are inclusive. For example, with a 22:00 start, a 06:00 end the next day and
		// a current time of 23:00, the window holds and the alarm is set for a start time already
		// past, which AlarmManager delivers at once.
		if(startTime <= System.currentTimeMillis()
				&& endTime >= System.currentTimeMillis())
		{
		setAlarm(context, startTime, endTime);
		}
		}
	}

	private void setAlarm(Context context, long startTime, long endTime) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, StartReceiver.class);
		intent.putExtra("endTime", endTime);
		// FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so only one
		// start alarm stays pending.
		PendingIntent sender = PendingIntent.getBroadcast(
				context.getApplicationContext(),
				AppPreferences.getInstance().getStartNotificationCode(),
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		am.set(AlarmManager.RTC_WAKEUP, startTime, sender);
		
		// Writes the start time back, which also replaces whatever row the table held.
		SQLHelper.getInstance().insertStartTime(startTime);

	  } 
	

	 private String getTimeFromMillis(long currentTimeMillis) {
		 Date date = new Date(currentTimeMillis);
		    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy:MM:dd hh:mm a");

		    String time = formatter1.format(date);
		return time;
		
	}

}
