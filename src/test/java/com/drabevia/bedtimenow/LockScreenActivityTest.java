/*
 * Opens LockScreenActivity with an endTime extra and checks what it does. On create it should mark
 * the app enabled, arm an alarm at endTime and start AEScreenOnOffService. The saved pattern
 * closes it and clears the flag. A ringing or active call closes it and leaves a five-second alarm
 * that reopens it. Leaving it while still locked locks the phone only when MyAdmin is an active
 * device admin.
 */
package com.drabevia.bedtimenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.Consumer;

public class LockScreenActivityTest extends AppTestCase {

	private ActivityController<LockScreenActivity> lockScreen(long endTime) {
		Intent intent = new Intent(app, LockScreenActivity.class).putExtra("endTime", endTime);
		return Robolectric.buildActivity(LockScreenActivity.class, intent).setup();
	}

	@Test
	public void savedPatternUnlocksAndAWrongOneIsRefused() {
		// The end is an hour ahead, so the end alarm lies in the future and is the next one in the
		// queue.
		long end = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR;
		ActivityController<LockScreenActivity> controller = lockScreen(end);
		LockScreenActivity lock = controller.get();
		assertTrue(AppPreferences.getInstance().getEnabled());
		assertEquals(end, alarms().peekNextScheduledAlarm().triggerAtTime);
		assertEquals(AEScreenOnOffService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// All four buttons, but in a different order from the saved pattern, so the pattern fails
		// and the screen stays open.
		tap(lock, R.id.leftbottom, R.id.left, R.id.right, R.id.rightbottom);
		assertEquals("Pattern mismatch , try again", ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());

		tap(lock, R.id.left, R.id.right, R.id.rightbottom, R.id.leftbottom);
		assertEquals("Device unlocked", ShadowToast.getTextOfLatestToast());
		assertTrue(lock.isFinishing());
		assertFalse(AppPreferences.getInstance().getEnabled());

		// Once closed, a later call does not bring the lock screen back.
		alarms().getNextScheduledAlarm();
		controller.destroy();
		telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNull(alarms().peekNextScheduledAlarm());
	}

	private ShadowTelephonyManager telephony() {
		return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** A call closes the lock screen; the alarm it leaves re-opens it through StartReceiver. */
	private void assertReopensAfterTheCall(LockScreenActivity lock) throws Exception {
		assertTrue(lock.isFinishing());
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The alarm should fire 5000 ms ahead, with a 1000 ms tolerance because the time spent
		// handling the call varies.
		assertEquals(5000, alarm.triggerAtTime - System.currentTimeMillis(), 1000);
		fire(alarm);
		assertEquals(LockScreenActivity.class.getName(),
				nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ringingOrActiveCallClosesTheLockScreenForFiveSeconds() throws Exception {
		LockScreenActivity lock = lockScreen(0).get();
		telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertReopensAfterTheCall(lock);

		// Takes the first call's reopening alarm off the queue, so the next peek sees the alarm
		// from the second call.
		alarms().getNextScheduledAlarm();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		assertReopensAfterTheCall(lockScreen(0).get());
		// Thirty seconds later, any wake lock taken for the call is expected to have been
		// released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Whether leaving the lock screen this way locks the phone. */
	private boolean locks(Consumer<ActivityController<LockScreenActivity>> leave,
			boolean unlockFirst) {
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setKeyguardLocked(false);
		ActivityController<LockScreenActivity> controller = lockScreen(0);
		if (unlockFirst) {
			tap(controller.get(), R.id.left, R.id.right, R.id.rightbottom, R.id.leftbottom);
		}
		leave.accept(controller);
		// The keyguard state is read as the sign that the activity locked the phone.
		return keyguard.isKeyguardLocked();
	}

	/**
	 * These are four ways of leaving the screen: back, the power key, the menu key and losing
	 * window focus.
	 */
	private static final Consumer<ActivityController<LockScreenActivity>> BACK = c -> c.get()
			.onBackPressed();
	private static final Consumer<ActivityController<LockScreenActivity>> POWER = c -> c.get()
			.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
	private static final Consumer<ActivityController<LockScreenActivity>> MENU = c -> c.get()
			.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	private static final Consumer<ActivityController<LockScreenActivity>> FOCUS_LOSS = c -> c
			.windowFocusChanged(false);

	@Test
	public void leavingWhileLockedLocksThePhoneWithTheAdmin() {
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, MyAdmin.class));
		assertTrue(locks(BACK, false));
		assertTrue(locks(POWER, false));
		assertTrue(locks(MENU, false));
		assertTrue(locks(FOCUS_LOSS, false));
		// The pause case is checked with another app's task placed at the top of the running
		// tasks.
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(other));
		assertTrue(locks(ActivityController::pause, false));

		// Once the saved pattern has unlocked the screen, back and power no longer lock the phone.
		assertFalse(locks(BACK, true));
		assertFalse(locks(POWER, true));
	}

	@Test
	public void withoutTheAdminNothingLocks() {
		// No admin is active here, so the same exits leave the keyguard unlocked.
		assertFalse(locks(BACK, false));
		assertFalse(locks(POWER, false));
		assertFalse(locks(FOCUS_LOSS, false));
	}
}
