/*
 * Drives the app's entry points. launch builds whatever activity the launcher intent names,
 * expects it to finish, and returns the short name of the screen it started; that screen depends
 * on the first-time-launch flag in AppPreferences. The other tests walk the intro's pages and
 * check that its banner reloads on a ten-second timer only while the activity is resumed.
 */
package com.drabevia.bedtimenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class LaunchTest extends AppTestCase {

	/** Starts the app as the phone's launcher does and tells which screen it opened. */
	private String launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(
				launcher.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(first, launcher).setup().get();
		assertTrue(splash.isFinishing());
		// getShortClassName gives ".FirstTimeLaunch" for a class in the app's package, and
		// substring(1) drops the dot.
		String opened = nextStartedActivity().getComponent().getShortClassName().substring(1);
		System.out.println(first.getSimpleName() + " opened " + opened);
		return opened;
	}

	@Test
	public void firstLaunchOpensIntro() throws Exception {
		assertEquals("FirstTimeLaunch", launch());
	}

	@Test
	public void laterLaunchOpensUnlock() throws Exception {
		AppPreferences.getInstance().setFirstTimeLaunch(false);
		assertEquals("UnlockActivity", launch());
	}

	@Test
	public void introNextBackAndDone() {
		FirstTimeLaunch intro = Robolectric.buildActivity(FirstTimeLaunch.class).setup().get();
		TextView next = intro.findViewById(R.id.nextTextView);
		AnimationDrawable animation = (AnimationDrawable) intro.findViewById(R.id.imageAnimation)
				.getBackground();

		tap(intro, R.id.next);
		// One tap on next swaps the first page for the second, shows Done and relabels next as
		// Back; the animation is expected to run on that page.
		assertEquals(View.GONE, intro.findViewById(R.id.scrollView1).getVisibility());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.scrollView2).getVisibility());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.done).getVisibility());
		assertEquals("Back", next.getText().toString());
		assertTrue(animation.isRunning());

		tap(intro, R.id.next);
		assertEquals(View.VISIBLE, intro.findViewById(R.id.scrollView1).getVisibility());
		assertEquals(View.GONE, intro.findViewById(R.id.done).getVisibility());
		assertEquals("Next", next.getText().toString());

		// A third Next brings back the second page before Done is tapped.
		tap(intro, R.id.next, R.id.done);
		assertTrue(intro.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bannerReloadsEveryTenSecondsWhileResumed() {
		ActivityController<FirstTimeLaunch> controller = Robolectric.buildActivity(FirstTimeLaunch.class).setup();
		RelativeLayout banner = controller.get().findViewById(R.id.view_group);
		// setup runs through resume, and by then one AdLayout is expected as the banner's first
		// child.
		assertTrue(banner.getChildAt(0) instanceof AdLayout);

		// Emptying the banner lets the child count show whether a new AdLayout was added within
		// ten seconds.
		banner.removeAllViews();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, banner.getChildCount());

		// No reload is expected after pause, so the emptied banner must stay empty.
		controller.pause();
		banner.removeAllViews();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, banner.getChildCount());
	}
}
