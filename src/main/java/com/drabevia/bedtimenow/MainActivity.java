/*
 * Turns the two pickers into concrete start and end times for EndReceiver.setRecursiveAlarm, and
 * undoes this by emptying the SQLHelper tables and cancelling the start alarm. Pattern taps build
 * up in patternString until all four buttons have been seen. The string is then saved to
 * AppPreferences and collection starts over.
 */
package com.drabevia.bedtimenow;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Settings: Set stores the nightly window and arms its start alarm, Clear drops it, and the four
 * buttons set a new unlock pattern.
 */
public class MainActivity extends Activity implements OnClickListener {

	private TimePicker startPicker;
	private TimePicker endPicker;

	/**
	 * Collects the tapped codes with the lock screen's rule: left 1, right 2, rightbottom 3,
	 * leftbottom 4, complete once all four buttons have been tapped.
	 */
	private String patternString = "";
	/**
	 * Each flag records that its button was tapped at least once since the last save, but repeated
	 * taps still append codes. Tapping left, left, right, rightbottom, leftbottom therefore saves
	 * "1,1,2,3,4,".
	 */
	private boolean isLeft, isRight, isLeftBottom, isRightBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// From now on the splash screen opens UnlockActivity.
		AppPreferences.getInstance().setFirstTimeLaunch(false);

		startPicker = findViewById(R.id.startPicker);
		endPicker = findViewById(R.id.endPicker);
		for (int id : new int[] { R.id.set, R.id.clear, R.id.left, R.id.right,
				R.id.leftbottom, R.id.rightbottom }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set:
			setWindow();
			break;
		case R.id.clear:
			clearWindow();
			break;
		case R.id.left:
			isLeft = true;
			patternString += "1,";
			break;
		case R.id.right:
			isRight = true;
			patternString += "2,";
			break;
		case R.id.leftbottom:
			isLeftBottom = true;
			patternString += "4,";
			break;
		case R.id.rightbottom:
			isRightBottom = true;
			patternString += "3,";
			break;
		default:
			break;
		}
		// This check runs after every click, including Set and Clear, which leave a half-entered
		// pattern untouched.
		if (isLeft && isRight && isLeftBottom && isRightBottom) {
			AppPreferences.getInstance().setPattern(patternString);
			Toast.makeText(this, "Pattern set", Toast.LENGTH_SHORT).show();
			patternString = "";
			isLeft = isRight = isLeftBottom = isRightBottom = false;
		}
	}

	/*
	 * The start is the next coming start time; the end is the first end time after it, so 22:00 to
	 * 06:00 spans midnight.
	 */
	private void setWindow() {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, startPicker.getCurrentHour());
		start.set(Calendar.MINUTE, startPicker.getCurrentMinute());
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// At 23:00 a 22:00 start has already passed, so it moves to 22:00 tomorrow; a start
		// exactly equal to now moves as well.
		if (start.getTimeInMillis() <= System.currentTimeMillis()) {
			start.add(Calendar.DAY_OF_MONTH, 1);
		}
		Calendar end = (Calendar) start.clone();
		end.set(Calendar.HOUR_OF_DAY, endPicker.getCurrentHour());
		end.set(Calendar.MINUTE, endPicker.getCurrentMinute());
		// With start 22:00 and end 06:00, 06:00 on the same day is before the start, so a day is
		// added and the end becomes 06:00 next morning. Equal times give a full 24-hour window.
		if (!end.after(start)) {
			end.add(Calendar.DAY_OF_MONTH, 1);
		}

		EndReceiver.setRecursiveAlarm(this, start.getTimeInMillis(), end.getTimeInMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Toast.makeText(this, "Bedtime set from " + formatter.format(start.getTime())
				+ " to " + formatter.format(end.getTime()), Toast.LENGTH_SHORT).show();
	}

	private void clearWindow() {
		SQLHelper.getInstance().clearTables();
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Rebuilds the start alarm's PendingIntent so that cancel can find it. AlarmManager
		// matches on the intent's target and the request code, so both must equal those used when
		// the alarm was armed.
		PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(),
				AppPreferences.getInstance().getStartNotificationCode(),
				new Intent(this, StartReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(sender);
		Toast.makeText(this, "Bedtime cleared", Toast.LENGTH_SHORT).show();
	}
}
