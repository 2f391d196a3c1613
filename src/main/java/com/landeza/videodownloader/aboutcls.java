package com.landeza.videodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The about screen: the name and version that VideoDownloader holds, and the about text */
public class aboutcls extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		VideoDownloader main = (VideoDownloader) VideoDownloader.mContext;
		((TextView) findViewById(R.id.aboutText)).setText(main.AppName + " " + main.AppVersion
				+ "\n\n" + getString(R.string.aboutText));
	}
}
