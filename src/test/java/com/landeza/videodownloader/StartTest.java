package com.landeza.videodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VideoDownloader.directoryBase = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	@Test
	public void firstStart() {
		long t = System.currentTimeMillis();
		VideoDownloader app = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		System.out.println("took " + (System.currentTimeMillis() - t));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(d);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(VideoDownloader.directoryBase + "DroidYoutubeDownloader/config.dat").exists());
		TabHost tabs = app.findViewById(R.id.tabhost);
		assertNotNull(shadowOf(tabs).getSpecByTag("Downloads"));
	}
}
