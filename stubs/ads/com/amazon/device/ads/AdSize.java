// Stand-in for the ad SDK, which no registry serves here: only what FirstTimeLaunch calls.
package com.amazon.device.ads;

public final class AdSize {
	public static final AdSize SIZE_320x50 = new AdSize();

	private AdSize() {
	}
}
