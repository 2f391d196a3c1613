/*
 * Shows the details of one found video: it takes the VideoUint sent in its intent, has the shared
 * ImageLoader fetch the thumbnail into the image view, and writes the title, duration, views and
 * site name into one text view.
 */
package com.landeza.videodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/** The details of the VideoUint that it gets in its intent */
public class infosvideos extends Activity {

	/** By siteSource */
	private static final int[] SITES = { R.string.youtube, R.string.google, R.string.dailymotion, R.string.metacafe };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infosvideos);
		// The extra's key must match the one the sending screen puts in.
		VideoUint video = (VideoUint) getIntent().getSerializableExtra("com.landeza.videodownloader.VideoUint");
		// siteSource indexes SITES, so it must lie from 0 to 3.
		ImageLoader.getInstance().load((ImageView) findViewById(R.id.infoThumb), video.getThumbs(), true);
		((TextView) findViewById(R.id.infoText)).setText(video.getTitle() + "\n"
				+ getString(R.string.duration) + " " + video.getDuration() + "\n"
				+ video.getViews() + " " + getString(R.string.views) + "\n"
				+ getString(SITES[video.siteSource]));
	}
}
