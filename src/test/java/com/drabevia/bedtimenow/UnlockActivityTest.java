/*
 * Checks UnlockActivity. Opening it requests device admin for MyAdmin with request code 100, and
 * the saved pattern opens MainActivity. With a network, it asks the update_url kept in shared
 * preferences for the published version. checkAgainst serves that version from a local
 * UpdateServer, and the tests check that only a newer version shows the update dialog and resets
 * the first-launch flag.
 */
package com.drabevia.bedtimenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

public class UnlockActivityTest extends AppTestCase {

	private UnlockActivity open() {
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
		// The admin request is the first activity started for a result, so it is checked and taken
		// off the queue here.
		Intent admin = shadowOf(unlock).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		return unlock;
	}

	@Test
	public void savedPatternOpensSettingsAndAWrongOneStartsOver() {
		UnlockActivity unlock = open();
		// All four buttons in the wrong order are refused, and the activity stays open.
		tap(unlock, R.id.right, R.id.left, R.id.rightbottom, R.id.leftbottom);
		assertEquals("Pattern mismatch , try again", ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.isFinishing());

		tap(unlock, R.id.left, R.id.right, R.id.rightbottom, R.id.leftbottom);
		assertTrue(unlock.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asksForDeviceAdminWithCode100() {
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
		IntentForResult request = shadowOf(unlock).getNextStartedActivityForResult();
		assertEquals(100, request.requestCode);
		assertEquals(new ComponentName(app, MyAdmin.class),
				request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		// Accepting the admin request keeps the screen open with a hint to unlock; cancelling it
		// closes the activity.
		shadowOf(unlock).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("Unlock your app to enter", ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.isFinishing());
		shadowOf(unlock).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(unlock.isFinishing());
	}

	/** Opens UnlockActivity on a network, with the update server publishing this page. */
	private UnlockActivity checkAgainst(String published) throws Exception {
		// A connected Wi-Fi network, since freshApp leaves none.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		HttpServer server = UpdateServer.start(0, published);
		try {
			app.getSharedPreferences("com.drabevia.bedtimenow", Context.MODE_PRIVATE).edit()
					.putString("update_url", "http://localhost:" + server.getAddress().getPort()
							+ "/bedtime/index.php").commit();
			// Set to false first, so the test can see a newer version set it back to true.
			AppPreferences.getInstance().setFirstTimeLaunch(false);
			UnlockActivity unlock = open();
			Dialog progress = ShadowDialog.getShownDialogs().get(0);
			long deadline = System.currentTimeMillis() + 10000;
			// The check finishes off the main thread, so this loop sleeps 20 ms and drains the
			// looper to handle its result, for at most ten seconds.
			while (progress.isShowing() && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
				idle();
			}
			assertFalse(progress.isShowing());
			return unlock;
		} finally {
			// Stops the server once the check is done or has timed out; stop(0) gives open
			// exchanges no time to finish.
			server.stop(0);
		}
	}

	@Test
	public void newerVersionShowsUpdateDialogAndOkOpensStore() throws Exception {
		// Published 2.0 is newer than the 1.0 that the next test treats as the app's own version.
		UnlockActivity unlock = checkAgainst("2.0");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Update Message...", shadowOf(dialog).getTitle().toString());
		assertTrue(AppPreferences.getInstance().getFirstTimeLaunch());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// OK opens the app's store page through a market: scheme link.
		assertEquals("market://details?id=com.drabevia.bedtimenow",
				nextStartedActivity().getDataString());
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void sameVersionOrAPageThatIsNoNumberShowsNoDialog() throws Exception {
		for (String published : new String[] { "1.0", "not a version" }) {
			UnlockActivity unlock = checkAgainst(published);
			// Only the progress dialog was ever shown, and ProgressDialog is an AlertDialog, so it
			// is still the latest one.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			assertFalse(AppPreferences.getInstance().getFirstTimeLaunch());
			assertFalse(unlock.isFinishing());
		}
	}
}
