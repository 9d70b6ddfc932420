/*
 * Sends each launch either to first-time setup or to the pattern unlock screen, based on the saved
 * first-launch flag, then finishes itself so it is not left behind.
 */
package com.drabevia.bedtimenow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppPreferences.getInstance().getFirstTimeLaunch())
			startActivity(new Intent(SplashScreenActivity.this,
					FirstTimeLaunch.class));
		else
			startActivity(new Intent(SplashScreenActivity.this,
					UnlockActivity.class));

		finish();
	}
}
