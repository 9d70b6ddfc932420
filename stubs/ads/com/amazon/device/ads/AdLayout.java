// Stand-in for the ad SDK, which no registry serves here: only what FirstTimeLaunch calls.
package com.amazon.device.ads;

import android.app.Activity;
import android.view.View;

/** An empty banner view; every load succeeds at once, as there is no ad server to ask. */
public class AdLayout extends View {
	private AdListener listener;

	public AdLayout(Activity activity, AdSize adSize) {
		super(activity);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdTargetingOptions options) {
		// Succeeds at once, whereas the SDK fetches an ad and reports later.
		if (listener != null)
			listener.onAdLoaded(this, new AdProperties());
	}
}
