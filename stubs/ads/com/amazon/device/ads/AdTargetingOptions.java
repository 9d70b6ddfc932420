// Stand-in for the ad SDK, which no registry serves here: only what FirstTimeLaunch calls.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
