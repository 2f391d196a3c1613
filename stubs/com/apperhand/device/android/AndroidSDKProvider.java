/*
 * Stand-in for an ad SDK that no registry serves: it lets VideoDownloader start, and shows no ad.
 */
package com.apperhand.device.android;

import android.content.Context;

public class AndroidSDKProvider {
	public static void initSDK(Context context, boolean flag) {
	}
}
