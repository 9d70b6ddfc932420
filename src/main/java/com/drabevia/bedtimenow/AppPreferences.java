/*
 * Holds the app's settings in one private SharedPreferences file, reached through a lazily created
 * singleton built from BedTimeNow's application context. Each setter puts one key on the shared
 * editor and commits synchronously before returning, so the next read from any component sees it.
 * When a key was never written, the getters fall back to defaults: locking disabled, no saved call
 * state, not unlocked, first launch true, and alarm request codes 0 for start and 1 for end.
 */
package com.drabevia.bedtimenow;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	private SharedPreferences appSharedPrefs;
	/**
	 * Reused by every setter; because each put is followed by commit, nothing is left pending on
	 * it between calls.
	 */
	private SharedPreferences.Editor prefsEditor;
	private static final String APP_SHARED_PREFS = "com.drabevia.bedtimenow"; 
	public static String firstLaunch = null;
	
	private static AppPreferences instance = null;
	/**
	 * Public, so a caller can build its own instance on the same file, but that instance has a
	 * separate editor from the singleton's.
	 */
	public AppPreferences(Context context) {
		this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS,
				Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
	}

	/**
	 * The first call fixes the context used for the lifetime of the process.
	 */
	public static AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences(BedTimeNow.getInstance().getApplicationContext());
		}
		return instance;
	}
	
	
	/**
	 * Stores the unlock pattern: button codes, each followed by a comma. LockScreenActivity
	 * compares it as one whole string.
	 */
	public void setPattern(String pattern) {
        prefsEditor.putString("pattern", pattern);
        prefsEditor.commit();
    }
	
	public String getPattern() {
        // With the button codes in LockScreenActivity (left 1, right 2, right-bottom 3,
        // left-bottom 4), the default is unlocked by tapping left, right, right-bottom, then
        // left-bottom.
        return appSharedPrefs.getString("pattern", "1,2,3,4,");
    }
	
	public void setFirstTimeLaunch(boolean value) {
        prefsEditor.putBoolean("frst_launch", value);
        prefsEditor.commit();
    }

   public boolean getFirstTimeLaunch() {
        return appSharedPrefs.getBoolean("frst_launch", true);
    }
   
   /**
    * LockScreenActivity sets this to true before it schedules its re-launch after a call, and back
    * to false when a launch finds no call active.
    */
   public void setCallState(boolean value) {
       prefsEditor.putBoolean("call_status", value);
       prefsEditor.commit();
   }

   public boolean getCallState() {
       return appSharedPrefs.getBoolean("call_status", false);
   }
   
   public void setUnlocked(boolean value) {
       prefsEditor.putBoolean("lock_status", value);
       prefsEditor.commit();
   }

   public boolean getUnlocked() {
       return appSharedPrefs.getBoolean("lock_status", false);
   }
   
   public void setEnabled(boolean value) {
       prefsEditor.putBoolean("status", value);
       prefsEditor.commit();
   }

   /**
    * Set to true when LockScreenActivity starts; set to false by EndReceiver and by a correct
    * pattern.
    */
   public boolean getEnabled() {
       return appSharedPrefs.getBoolean("status", false);
   }
   
   public void setStartNotificationCode(int value) {
       prefsEditor.putInt("start_not_code", value);
       prefsEditor.commit();
   }

   /**
    * Used as the PendingIntent request code for StartReceiver alarms, while end alarms use
    * getEndNotificationCode.
    */
   public int getStartNotificationCode() {
       return appSharedPrefs.getInt("start_not_code", 0);
   }
   
   public void setEndNotificationCode(int value) {
       prefsEditor.putInt("end_not_code", value);
       prefsEditor.commit();
   }

   public int getEndNotificationCode() {
       return appSharedPrefs.getInt("end_not_code", 1);
   }

   /** The page whose text is the published version; a run or a test may point it elsewhere. */
   public String getUpdateUrl() {
       return appSharedPrefs.getString("update_url", "https://updates.example/bedtime/index.php");
   }
   
}
