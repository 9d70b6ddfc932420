/*
 * Turns the start alarm into the lock screen by passing the broadcast's end time on to
 * LockScreenActivity.
 */
package com.drabevia.bedtimenow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartReceiver extends BroadcastReceiver{

	private long endTime;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Falls back to 0 when the extra is missing.
		endTime = intent.getLongExtra("endTime", 0);
		launchActivity(context,endTime);
	}
	
	private void launchActivity(Context context, long endTime) {

		Intent i = new Intent(context, LockScreenActivity.class);
		i.putExtra("endTime", endTime); // Put the endTime
		// A receiver's context is not an activity, so NEW_TASK is needed to start one from here.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

}
