/*
 * Robolectric tests for the VideoDownloader activity's start-up and options menu. They cover the
 * first-run disclaimer that config.dat skips once accepted, the settings screen whose folders the
 * next start reads back, the about, home and close menu items, and the back key that shows the ad
 * and stops the periodic downloads refresh. The IDM constants are passed to clickMenuItem, so they
 * must match the item ids that the activity assigns.
 */
package com.landeza.videodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestCase {
	static final int IDM_ABOUT = 1, IDM_HOME = 2, IDM_SETTINGS = 4, IDM_CLOSE = 5;

	/**
	 * The app folder under the base directory, where config.dat lives.
	 */
	String app() {
		return VideoDownloader.directoryBase + VideoDownloader.directoryApp;
	}

	@Test
	public void firstStartAcceptedThenSkipped() {
		// Built directly rather than through start(), so a fresh run shows the disclaimer.
		VideoDownloader app = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(disclaimer.isShowing());
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting writes config.dat and creates the Video/, Music/ and app folders.
		assertTrue(new File(app() + "config.dat").exists());
		for (String folder : new String[] { "Video/", "Music/", VideoDownloader.directoryApp })
			assertTrue(new File(VideoDownloader.directoryBase + folder).isDirectory());
		TabHost tabs = app.findViewById(R.id.tabhost);
		for (String tab : new String[] { "Find Video", "Results", "Downloads" })
			assertNotNull(shadowOf(tabs).getSpecByTag(tab));

		Robolectric.buildActivity(VideoDownloader.class).setup();
		// The second launch shows no new dialog, because config.dat now exists.
		assertSame(disclaimer, ShadowDialog.getLatestDialog());
	}

	@Test
	public void declineCloses() {
		VideoDownloader app = Robolectric.buildActivity(VideoDownloader.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void settingsSaveFoldersThatTheNextStartReads() throws Exception {
		VideoDownloader app = start();
		shadowOf(app).clickMenuItem(IDM_SETTINGS);
		folders settings = Robolectric.buildActivity(folders.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Video/", ((TextView) settings.findViewById(R.id.editVideo)).getText().toString());
		((TextView) settings.findViewById(R.id.editVideo)).setText("Films");
		((TextView) settings.findViewById(R.id.editMusic)).setText("");
		settings.findViewById(R.id.saveBtn).performClick();
		assertTrue(settings.isFinishing());
		// The video entry "Films" is saved with a trailing slash as "Films/", and the emptied
		// music entry is saved as "Music/".
		assertEquals("Films/\nMusic/\n", Files.readString(new File(app() + "config.dat").toPath()));
		assertTrue(new File(VideoDownloader.directoryBase + "Films/").isDirectory());

		// config.dat holds the video folder on the first line and the music folder on the second,
		// and start() reads both and creates the folders.
		Files.writeString(new File(app() + "config.dat").toPath(), "Clips/\nSongs/\n");
		start();
		assertEquals("Clips/", VideoDownloader.directoryVideo);
		assertEquals("Songs/", VideoDownloader.directoryMusic);
		assertTrue(new File(VideoDownloader.directoryBase + "Songs/").isDirectory());
	}

	@Test
	public void aboutHomeAndExit() throws Exception {
		VideoDownloader app = start();
		shadowOf(app).clickMenuItem(IDM_ABOUT);
		aboutcls about = Robolectric.buildActivity(aboutcls.class, shadowOf(app).getNextStartedActivity()).setup().get();
		String text = ((TextView) about.findViewById(R.id.aboutText)).getText().toString();
		assertTrue(text.startsWith(app.AppName + " " + app.AppVersion));
		// The about text starts with the app name and version and ends with the aboutText string.
		assertTrue(text.endsWith(about.getString(R.string.aboutText)));

		shadowOf(app).clickMenuItem(IDM_HOME);
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals("http://www.videoapp.example", home.getDataString());

		shadowOf(app).clickMenuItem(IDM_CLOSE);
		assertTrue(app.isFinishing());
	}

	@Test
	public void backShowsTheAdThenClosesAndTheRefreshEnds() throws Exception {
		accepted();
		ActivityController<VideoDownloader> controller = Robolectric.buildActivity(VideoDownloader.class).setup();
		VideoDownloader app = controller.get();
		// Back shows the ad first, and the HtmlAd log line is the evidence checked below.
		app.onBackPressed();
		assertEquals("show", ShadowLog.getLogsForTag("HtmlAd").get(0).msg);
		assertTrue(app.isFinishing());
		controller.pause().stop().destroy();
		// Runs any messages queued by destroy before the observer is attached.
		shadowOf(Looper.getMainLooper()).idle();
		int[] refreshes = { 0 };
		downloads(app).getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				refreshes[0]++;
			}
		});
		Thread.sleep(2100); // the refresh's period, and more
		shadowOf(Looper.getMainLooper()).idle();
		// No refresh arrives after destroy, so the periodic refresh stopped with the activity.
		assertEquals(0, refreshes[0]);
	}
}
