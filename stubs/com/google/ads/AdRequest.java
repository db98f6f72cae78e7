/*
 * Stand-in for the ad SDK's request (com.google.ads.AdRequest): it asks for nothing. The real SDK
 * and its ad service are not part of this build.
 */
package com.google.ads;

public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public void addTestDevice(String testDevice) {
	}
}
