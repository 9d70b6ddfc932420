/*
 * Stores the running Application in a static field, so AppPreferences can get a context without
 * one being passed in.
 */
package com.drabevia.bedtimenow;

import android.app.Application;

public class BedTimeNow extends Application {
	private static BedTimeNow instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static BedTimeNow getInstance() {
		return instance != null ? instance : new BedTimeNow();
	}
}
