/*
 * Provides an AdManager whose init ignores every argument and does nothing.
 */
package net.youmi.android;

/**
 * Stand-in for the ad SDK's AdManager: SurefanDownloader only initialises it, and no ad is
 * fetched or shown.
 */
public class AdManager {

	public static void init(String appId, String appSecret, int requestInterval, boolean testMode, String version) {
	}
}
