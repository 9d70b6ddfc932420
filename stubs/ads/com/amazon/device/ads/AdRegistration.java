// Stand-in for the ad SDK, which no registry serves here: only what FirstTimeLaunch calls.
package com.amazon.device.ads;

/** Nothing to register with: there is no ad server to talk to. */
public final class AdRegistration {
	private AdRegistration() {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void enableTesting(boolean enable) {
	}

	/**
	 * Ignored here, whereas the SDK keeps this key for its ad requests.
	 */
	public static void setAppKey(String appKey) {
	}
}
