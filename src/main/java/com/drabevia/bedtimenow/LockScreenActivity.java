/*
 * Shows a full-screen lock during the bedtime period, unlocked by tapping four corner buttons in
 * the saved order. On launch it marks locking enabled, arms the EndReceiver alarm from the
 * "endTime" extra, hides the status bar, starts AEScreenOnOffService and listens for call state; a
 * "finish" extra instead closes it at once. While it is not unlocked, leaving it by back, menu,
 * power, focus loss or another package's task on top calls DevicePolicyManager.lockNow, but only
 * when MyAdmin is an active admin. An incoming or active call closes it and schedules a
 * StartReceiver broadcast five seconds later with the call state saved.
 */
package com.drabevia.bedtimenow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LockScreenActivity extends Activity implements OnClickListener {

	private DevicePolicyManager deviceManager;

	private Button left;
	private Button right;
	private Button leftbottom;
	private Button rightbottom;

	/**
	 * Each tap appends its button code and a comma, in the same format as the stored pattern.
	 */
	private String patternString = "";

	/**
	 * The pattern is checked only once all four flags are true. Repeated taps before that add
	 * extra codes, so left, left, right, right-bottom, left-bottom builds "1,1,2,3,4,", which
	 * fails against the default.
	 */
	private boolean isLeft;
	private boolean isRight;
	private boolean isLeftBottom;
	private boolean isRightBottom;
	private boolean isUnlocked;

	private PowerManager pm;
	/**
	 * Starts at 0 on each instance and goes up after every armed call re-launch, so later
	 * re-launch alarms get new request codes.
	 */
	private int REQUEST_CODE;
	private AlarmManager am;
	private WakeLock mWakeLock;
	private boolean isPhoneRinging;
	private boolean isKitkatEnabled;
	private TeleListener teleListener = new TeleListener();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lockscreen);
		
		// Checked before any setup, so EndReceiver's launch closes the screen without setting
		// enabled again or arming alarms.
		if(getIntent().hasExtra("finish")) {
			finish();
			return;
		}

		left = findViewById(R.id.left);
		left.setOnClickListener(this);

		right = findViewById(R.id.right);
		right.setOnClickListener(this);

		leftbottom = findViewById(R.id.leftbottom);
		leftbottom.setOnClickListener(this);

		rightbottom = findViewById(R.id.rightbottom);
		rightbottom.setOnClickListener(this);

		AppPreferences.getInstance().setEnabled(true);

		// Defaults to 0 when the extra is absent; setEndAlarm then arms nothing, because 0 is in
		// the past.
		long endTime = getIntent().getLongExtra("endTime", 0);
		setEndAlarm(endTime);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP;
		mWakeLock = pm.newWakeLock(flags, "tag");

		// Below API 16 the window fullscreen flag is used; from API 16 the status bar is hidden
		// through the decor view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			View decorView = getWindow().getDecorView();
			// Hide the status bar.
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}

		// True from API 19 on, and it selects which focus-loss branch onWindowFocusChanged takes.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			isKitkatEnabled = true;
		} else {
			isKitkatEnabled = false;
		}

		deviceManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

		Intent serviceIntent = new Intent(this, AEScreenOnOffService.class);
		serviceIntent.setAction("com.drabevia.bedtimenow.AEScreenOnOffService");
		startService(serviceIntent);

		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Registered here and removed in onDestroy, so call-state callbacks reach only a live
		// activity.
		TelephonyMgr.listen(teleListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// A saved call state means this launch is the re-launch after a call. isUnlocked is then
		// true, so leaving does not call lockNow.
		isPhoneRinging = AppPreferences.getInstance().getCallState();
		if (isPhoneRinging) {
			isUnlocked = true;
			// The timeout form releases the lock by itself after 30 s.
			mWakeLock.acquire(1000 * 30);
		}
		// Recomputed from the audio mode, so the saved flag from the previous launch no longer
		// decides whether locking is suspended.
		isPhoneRinging = isCallActive(this);
		if (isPhoneRinging) {
			// setAlarm also saves the call state as true, so the launch it triggers takes the
			// branch above.
			setAlarm(System.currentTimeMillis() + 5 * 1000); // Alarm set for 5
																// sec
			finish();
		} else {
			// This also runs on a re-launch after a call with no call active, so isUnlocked set
			// above goes back to false and forced locking applies again. The screen is held bright
			// for 30 s.
			AppPreferences.getInstance().setCallState(false);
			isUnlocked = false;
			mWakeLock.acquire();
			Handler h = new Handler();
			Runnable run = new Runnable() {
				public void run() {
					mWakeLock.release();
				}
			};
			h.postDelayed(run, 1000 * 30);
		}
	}

	@Override
	protected void onDestroy() {
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(teleListener,
				PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// getActiveAdmins returns null when no admin is active, so the null check comes before the
		// MyAdmin test. Back still proceeds either way.
		if (deviceManager.getActiveAdmins() != null
				&& deviceManager.isAdminActive(new ComponentName(this,
						MyAdmin.class))) {
			if (!isUnlocked) {
				deviceManager.lockNow();
			}
		} else {
			Log.d("", "Could not lock because device admin not enabled");
		}
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		// Locks only when the top task belongs to another package; onStop repeats the same test.
		if (isApplicationSentToBackground(this)) {
			if (deviceManager.getActiveAdmins() != null
					&& deviceManager.isAdminActive(new ComponentName(this,
							MyAdmin.class))) {
				if (!isUnlocked) {
					deviceManager.lockNow();
				}
			} else {
				Log.d("", "Could not lock because device admin not enabled");
			}
		}
		super.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStop() {
		if (isApplicationSentToBackground(this)) {
			if (deviceManager.getActiveAdmins() != null
					&& deviceManager.isAdminActive(new ComponentName(this,
							MyAdmin.class))) {
				if (!isUnlocked) {
					deviceManager.lockNow();
				}
			} else {
				Log.d("", "Could not lock because device admin not enabled");
			}
		}
		super.onStop();
	}

	/**
	 * Takes the single top running task. It returns true only if that task's top activity comes
	 * from a different package; an empty list gives false.
	 */
	private boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Get the info on the current top task (a single activity within an
		// application)
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	public boolean hasWindowFocus() {
		return super.hasWindowFocus();
	}

	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// While a call is ringing or active, focus loss is ignored so the call screen can come
		// forward.
		if (!isPhoneRinging) {
			if (!hasFocus) {
				// From API 19 any focus loss locks and closes the screen; before that, it happens
				// only when another package is on top. Without an active admin, the activity stays
				// open in both cases.
				if (isKitkatEnabled) {
					if (deviceManager.getActiveAdmins() != null
							&& deviceManager.isAdminActive(new ComponentName(this,
									MyAdmin.class))) {
						if (!isUnlocked) {
							deviceManager.lockNow();
						}
						finish();
					} else {
						Log.d("",
								"Could not lock because device admin not enabled");
					}
				} else {
					if (isApplicationSentToBackground(this)) {
						if (deviceManager.getActiveAdmins() != null
								&& deviceManager.isAdminActive(new ComponentName(
										this, MyAdmin.class))) {
							if (!isUnlocked) {
								deviceManager.lockNow();
							}
							finish();
						} else {
							Log.d("",
									"Could not lock because device admin not enabled");
						}
					}

				}

			}
		}

		super.onWindowFocusChanged(hasFocus);
	}

	/*
	 * sets the alarm that ends the locked period
	 */
	private void setEndAlarm(long time) {
		// Reassigns the shared am field, which setAlarm also sets.
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(this, EndReceiver.class);
		// FLAG_UPDATE_CURRENT under the end request code makes a later launch replace the earlier
		// end alarm instead of adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(
				getApplicationContext(), AppPreferences.getInstance()
						.getEndNotificationCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		if (time > System.currentTimeMillis()) {
			am.set(AlarmManager.RTC_WAKEUP, time, sender);
		}
	}

	@Override
	public void onClick(View v) {

		// Codes follow a clockwise order: left 1, right 2, right-bottom 3, left-bottom 4.
		switch (v.getId()) {
		case R.id.left:
			isLeft = true;
			patternString += "1,";
			if (isLeft && isRight && isLeftBottom && isRightBottom) {
				checkPattern();
			}

			break;
		case R.id.right:
			isRight = true;
			patternString += "2,";
			if (isLeft && isRight && isLeftBottom && isRightBottom) {
				checkPattern();
			}
			break;
		case R.id.leftbottom:
			isLeftBottom = true;
			patternString += "4,";
			if (isLeft && isRight && isLeftBottom && isRightBottom) {
				checkPattern();
			}
			break;
		case R.id.rightbottom:
			isRightBottom = true;
			patternString += "3,";
			if (isLeft && isRight && isLeftBottom && isRightBottom) {
				checkPattern();

			}
			break;

		default:
			break;
		}

	}

	private void checkPattern() {
		// The comparison is an exact string match, so the order of taps and the trailing comma
		// both count.
		if (patternString.equals(AppPreferences.getInstance().getPattern())) {
			AppPreferences.getInstance().setEnabled(false);
			mWakeLock.acquire();
			Handler h = new Handler();
			Runnable run = new Runnable() {
				public void run() {
					mWakeLock.release();
				}
			};
			h.postDelayed(run, 1000 * 30);
			// Set before finish so that the onPause, onStop and focus-loss callbacks raised by
			// closing skip lockNow.
			isUnlocked = true;
			Toast.makeText(this, "Device unlocked", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, "Pattern mismatch , try again",
					Toast.LENGTH_SHORT).show();
		}
		// Reset after both match and mismatch, so every attempt starts from an empty pattern with
		// all four flags cleared.
		patternString = "";
		isLeft = false;
		isRight = false;
		isLeftBottom = false;
		isRightBottom = false;
	}

	private boolean isCallActive(Context context) {
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Only MODE_IN_CALL counts; a ringing phone is handled by TeleListener's
		// CALL_STATE_RINGING case.
		return manager.getMode() == AudioManager.MODE_IN_CALL;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
			Log.i("", "Dispath event power");
			// Closes open system dialogs, such as the power menu, before locking. The key is
			// consumed either way because true is returned.
			Intent closedialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(closedialog);
			if (deviceManager.getActiveAdmins() != null
					&& deviceManager.isAdminActive(new ComponentName(this,
							MyAdmin.class))) {
				if (!isUnlocked) {
					deviceManager.lockNow();
				}
			} else {
				Log.d("", "Could not lock because device admin not enabled");
			}
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			// Menu gets the same lock and is also consumed.
			if (deviceManager.getActiveAdmins() != null
					&& deviceManager.isAdminActive(new ComponentName(this,
							MyAdmin.class))) {
				if (!isUnlocked) {
					deviceManager.lockNow();
				}
			} else {
				Log.d("", "Could not lock because device admin not enabled");
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	class TeleListener extends PhoneStateListener {
		/**
		 * Idle and off-hook both recompute the flag from the audio mode. Ringing sets it directly,
		 * schedules the five-second re-launch and closes the screen.
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				isPhoneRinging = isCallActive(LockScreenActivity.this);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				isPhoneRinging = isCallActive(LockScreenActivity.this);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				isPhoneRinging = true;
				setAlarm(System.currentTimeMillis() + 5 * 1000); // Alarm set for
																	// 5 sec
				finish();
				break;

			default:
				break;
			}
		}
	};

	/*
	 * re-launches the lock screen after an incoming call
	 */
	private void setAlarm(long time) {
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, StartReceiver.class);
		// The call state is saved before the alarm is set, so the re-launched activity reads true.
		intent.putExtra("status", true);
		AppPreferences.getInstance().setCallState(true);
		PendingIntent sender = PendingIntent.getBroadcast(
				getApplicationContext(), REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// A time that is not in the future arms nothing and leaves REQUEST_CODE unchanged.
		if (time > System.currentTimeMillis()) {
			am.set(AlarmManager.RTC_WAKEUP, time, sender);
			REQUEST_CODE++;
		}
	}

	private String getTimeFromMillis(long currentTimeMillis) {
		// Formats as year:month:day followed by 12-hour time with an AM/PM marker, using the
		// default locale and time zone.
		Date date = new Date(currentTimeMillis);
		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy:MM:dd hh:mm a");
		String time = formatter1.format(date);
		return time;
	}

}
