/*
 * Plays a video full screen in a VideoView with the standard media controls. The source is the
 * "urltoview" string extra when it is present and non-empty; otherwise it is the myFileOutput path
 * of the VideoUint extra.
 */
package com.landeza.videodownloader;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class playerstatic extends Activity 
{
	private VideoUint mVideoUnit;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));
		setContentView(R.layout.playerstaticxml);
		VideoView videoView = (VideoView) findViewById(R.id.surface_view);
		videoView.setMediaController(new MediaController(this));
		String sMyURLtoView = "";
		// A failure while reading the extras leaves the string empty, so the fallback below is
		// used.
		try
		{
			mVideoUnit = (VideoUint) getIntent().getSerializableExtra("com.landeza.videodownloader.VideoUint");
			sMyURLtoView = getIntent().getStringExtra("urltoview");
		}
		catch(Exception e)
		{
		}
		if (sMyURLtoView == null || sMyURLtoView.length() == 0)
		{
			videoView.setVideoURI(Uri.parse(mVideoUnit.myFileOutput));
		}
		else
		{
			videoView.setVideoURI(Uri.parse(sMyURLtoView));
		}
		videoView.requestFocus();
		// VideoView accepts start before loading finishes; it begins playing once the URI is
		// ready.
		videoView.start();
	}
}
