/*
 * Stand-in for an ad SDK that no registry serves: loads nothing, and show() only logs that the
 * app asked for the ad.
 */
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

import com.startapp.android.publish.model.AdPreferences;

public class HtmlAd {
	public HtmlAd(Context context) {
	}

	public void load(AdPreferences preferences, Object listener) {
	}

	public void show() {
		Log.i("HtmlAd", "show");
	}
}
