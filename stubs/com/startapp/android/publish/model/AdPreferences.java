/*
 * Stand-in for an ad SDK that no registry serves: takes the ids that VideoDownloader gives it.
 */
package com.startapp.android.publish.model;

public class AdPreferences {
	public AdPreferences(String developerId, String appId, String adType) {
	}
}
