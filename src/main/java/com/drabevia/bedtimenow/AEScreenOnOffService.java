/*
 * Keeps screen on and off broadcasts arriving for as long as the service runs: onCreate registers
 * one receiver for both actions and onDestroy unregisters that same instance. START_STICKY asks
 * the system to recreate a killed service, which runs onCreate again and registers a new receiver.
 */
package com.drabevia.bedtimenow;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Screen on and off broadcasts reach only receivers registered at run time, so this service keeps
 * an AEScreenOnOffReceiver registered for as long as it lives.
 */
public class AEScreenOnOffService extends Service {

	private AEScreenOnOffReceiver mReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new AEScreenOnOffReceiver();
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The receiver starts this service again with every "screen_state" it relays.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null, since the service is only started, never bound.
		return null;
	}
}
