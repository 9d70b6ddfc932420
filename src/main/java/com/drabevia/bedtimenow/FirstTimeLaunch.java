/*
 * Shows a two-page introduction with a banner ad at the bottom, then opens MainActivity. The Next
 * button toggles between the two scroll pages. On the second page it starts the frame animation
 * and shows Done; going back to the first page undoes all of that. Each successful ad load
 * schedules another load ten seconds later, and that load runs only while the activity is resumed,
 * so the banner refreshes while the screen stays in front.
 */
package com.drabevia.bedtimenow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

public class FirstTimeLaunch extends Activity implements OnClickListener,
		AdListener {

	private ImageView view;

	private AnimationDrawable frameAnimation;

	RelativeLayout next;
	RelativeLayout done;
	/**
	 * False while the first page is shown; onClick flips it on each Next tap.
	 */
	private boolean isNext;

	ScrollView scrollView1;
	ScrollView scrollView2;

	TextView nextTextView;

	/**
	 * Set by onResume and onPause, and read by the delayed reload in onAdLoaded.
	 */
	private boolean isActive = true;

	private AdLayout adView;

	RelativeLayout rl;
	private final static String APP_KEY = "YOUR_AMAZON_APP_KEY";
	/**
	 * Created once and added again on each reload instead of being rebuilt.
	 */
	private AdLayout nextAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_time_launch);
		rl = findViewById(R.id.view_group);
		next = findViewById(R.id.next);
		next.setOnClickListener(this);
		done = findViewById(R.id.done);
		done.setOnClickListener(this);
		scrollView1 = findViewById(R.id.scrollView1);
		scrollView2 = findViewById(R.id.scrollView2);
		nextTextView = findViewById(R.id.nextTextView);
		view = findViewById(R.id.imageAnimation);
		view.setBackgroundResource(R.drawable.animation_list);
		// animation_list must be an animation-list drawable, or this cast throws
		// ClassCastException.
		frameAnimation = (AnimationDrawable) view.getBackground();

		AdRegistration.enableLogging(true);
		AdRegistration.enableTesting(true);
		try {
			AdRegistration.setAppKey(APP_KEY);
		} catch (Exception e) {

		}
		LoadAd();
	}

	protected void onResume() {
		super.onResume();
		isActive = true;
	};

	private void LoadAd() {

		// A view can have only one parent, so the ad is removed before it is added back; adding it
		// twice would throw IllegalStateException.
		rl.removeAllViews();

		if (nextAdView == null) {
			nextAdView = new AdLayout(FirstTimeLaunch.this,
					AdSize.SIZE_320x50);
			// Converts the 320x50 dp banner to pixels; for example, density 2.0 gives 640x100 px.
			float density = getApplicationContext().getResources()
					.getDisplayMetrics().density;
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					(int) (320 * density), (int) (50 * density),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			nextAdView.setLayoutParams(layoutParams);
			nextAdView.setListener(FirstTimeLaunch.this);

		}
		rl.addView(nextAdView);
		AdTargetingOptions adOptions = new AdTargetingOptions();
		nextAdView.loadAd(adOptions);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.next:
			// Repeated taps alternate pages: the first tap shows page two and the second tap
			// returns to page one.
			if (!isNext) {
				scrollView1.setVisibility(View.GONE);
				scrollView2.setVisibility(View.VISIBLE);
				nextTextView.setText("Back");
				frameAnimation.start();
				done.setVisibility(View.VISIBLE);
				isNext = true;
			} else {
				scrollView1.setVisibility(View.VISIBLE);
				scrollView2.setVisibility(View.GONE);
				nextTextView.setText("Next");
				frameAnimation.stop();
				done.setVisibility(View.GONE);
				isNext = false;
			}
			break;
		case R.id.done:
			// finish only marks this activity to close, so the next line still runs and opens
			// MainActivity.
			finish();
			startActivity(new Intent(FirstTimeLaunch.this, MainActivity.class));
			break;

		default:
			break;
		}

	}

	@Override
	public void onAdCollapsed(AdLayout adLayout) {

	}

	@Override
	public void onAdExpanded(AdLayout adLayout) {

	}

	/**
	 * Only onAdLoaded schedules a reload, so after a failed load no further load is requested.
	 */
	@Override
	public void onAdFailedToLoad(AdLayout adLayout, AdError adError) {

	}

	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	public void onAdLoaded(AdLayout adLayout, AdProperties adProperties) {
		// If the activity is paused when the 10,000 ms delay ends, nothing loads and no later
		// reload is scheduled.
		Handler h = new Handler();
		Runnable run = new Runnable() {
			public void run() {
				if (isActive) {
					LoadAd();

				}
			}
		};
		h.postDelayed(run, 10000);
	}
}
