/*
 * Tests downloads from end to end: a search fills the results, a result's menu queues a video, MP3
 * or AAC download, and each test waits on StatusDownload and compares the saved bytes with the
 * catalog's file. It covers the folders and names used, two downloads running at a time,
 * cancelling and starting again, resuming a broken download, the question asked on exit, and a
 * download list kept across a recreated screen and a new process.
 */
package com.landeza.videodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestCase {
	/**
	 * Ids of the options menu's cancel and close items.
	 */
	static final int IDM_CANCEL = 3, IDM_CLOSE = 5;
	/**
	 * Items of a result row's menu.
	 */
	static final int VIDEO = 2, MP3 = 3, AAC = 4;

	static void assertSaved(byte[] expected, VideoUint item, String path) throws Exception {
		// The saved path is the base, then the folder, then the title and the extension.
		assertEquals(VideoDownloader.directoryBase + path, item.myFileOutput);
		assertArrayEquals(expected, Files.readAllBytes(new File(item.myFileOutput).toPath()));
	}

	@Test
	public void downloadsVideoMp3AndAacIntoTheirFolders() throws Exception {
		VideoDownloader app = start();
		// As the asserts below show, row 0 is cat video 1, row 1 is cat video 10 and row 4 is cat
		// clip 1.
		search(app, "1", true, true);
		choose(results(app), 0, VIDEO);
		choose(results(app), 1, MP3);
		choose(results(app), 4, AAC);
		ListView list = downloads(app);
		assertEquals(3, list.getCount());
		// Only two downloads run at once, so the third still waits.
		assertEquals(0, item(list, 2).StatusDownload);
		waitFor(() -> item(list, 0).StatusDownload == 2 && item(list, 1).StatusDownload == 2
				&& item(list, 2).StatusDownload == 2);
		assertSaved(catalogFile("youtube", "y1.mp4"), item(list, 0), "Video/cat video 1.mp4");
		assertSaved(catalogFile("youtube", "y10.mp3"), item(list, 1), "Music/cat video 10.mp3");
		assertSaved(catalogFile("dailymotion", "d1.aac"), item(list, 2), "Music/cat clip 1.aac");
		// A fresh row view shows the finished percentage.
		TextView progress = list.getAdapter().getView(0, null, list).findViewById(R.id.bottomtext);
		assertEquals("Progress: 100%", progress.getText().toString());
		// A finished file is announced to the media scanner.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());

		// On a finished download, item 0 of the row's menu plays the file and item 2 shows its
		// path in a toast.
		choose(list, 0, 0);
		playerstatic player = Robolectric.buildActivity(playerstatic.class, shadowOf(app).getNextStartedActivity()).setup().get();
		VideoView view = player.findViewById(R.id.surface_view);
		assertEquals(item(list, 0).myFileOutput, shadowOf(view).getVideoURIString());
		choose(list, 0, 2);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n" + item(list, 0).myFileOutput));

		// The same video, found again, isn't queued a second time.
		search(app, "1", true, true); // the same video, found again, isn't queued again
		choose(results(app), 0, VIDEO);
		assertEquals(3, list.getCount());
	}

	@Test
	public void twoRunAtOnceAndACancelledOneCanStartAgain() throws Exception {
		VideoDownloader app = start();
		search(app, "cat video", true, false);
		// Every request for a YouTube file now blocks, so running downloads stay at status 1.
		hold("/youtube/y");
		for (int row = 0; row < 3; row++)
			choose(results(app), row, VIDEO);
		ListView list = downloads(app);
		waitFor(() -> item(list, 1).StatusDownload == 1);
		// 2.5 s of real time passes, yet the third download is still waiting because both slots
		// are taken.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, item(list, 2).StatusDownload);

		// On a running download item 0 cancels; the freed slot lets the third one start.
		choose(list, 0, 0); // cancel
		assertEquals(4, item(list, 0).StatusDownload);
		waitFor(() -> item(list, 2).StatusDownload == 1);

		release("/youtube/y");
		// Row 1 gets the 503 and ends in error. Row 2 may have been served after the context was
		// removed, so it is either finished or in error.
		waitFor(() -> item(list, 1).StatusDownload == 3 && item(list, 2).StatusDownload > 1);
		assertEquals(4, item(list, 0).StatusDownload);
		// On a cancelled download, item 1 starts it from the beginning.
		choose(list, 0, 1); // download the video again
		waitFor(() -> item(list, 0).StatusDownload == 2);
		assertSaved(catalogFile("youtube", "y1.mp4"), item(list, 0), "Video/cat video 1.mp4");
	}

	@Test
	public void retryResumesABrokenDownload() throws Exception {
		byte[] video = catalogFile("youtube", "y2.mp4");
		// The header announces the whole file but only half is sent, so the download ends short
		// and in error (status 3).
		site.server.createContext("/youtube/y2.mp4", exchange -> {
			exchange.sendResponseHeaders(200, video.length);
			exchange.getResponseBody().write(video, 0, video.length / 2);
			exchange.close();
		});
		VideoDownloader app = start();
		search(app, "video 2", true, false);
		choose(results(app), 0, VIDEO);
		ListView list = downloads(app);
		waitFor(() -> item(list, 0).StatusDownload == 3);

		site.server.removeContext("/youtube/y2.mp4");
		// Only the part not yet saved may be fetched again
		byte[] changed = video.clone();
		Arrays.fill(changed, 0, video.length / 2, (byte) 0);
		Files.write(new File(catalog, "youtube/y2.mp4").toPath(), changed);
		choose(list, 0, 0);
		waitFor(() -> item(list, 0).StatusDownload == 2);
		assertSaved(video, item(list, 0), "Video/cat video 2.mp4");
	}

	@Test
	public void exitAsksWhileDownloadsPend() throws Exception {
		VideoDownloader app = start();
		search(app, "cat clip", false, true);
		choose(results(app), 0, VIDEO);
		// Cancel from the options menu marks the queued download as cancelled.
		shadowOf(app).clickMenuItem(IDM_CANCEL);
		assertEquals(4, item(downloads(app), 0).StatusDownload);

		choose(results(app), 1, MP3);
		// With an MP3 still pending, closing asks first and the screen doesn't finish until yes is
		// pressed.
		shadowOf(app).clickMenuItem(IDM_CLOSE);
		assertFalse(app.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.currentDownloading), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void savedStateListsTheDownloadsAndResumesTheRunningOne() throws Exception {
		accepted();
		ActivityController<VideoDownloader> before = Robolectric.buildActivity(VideoDownloader.class).setup();
		VideoDownloader app = before.get();
		search(app, "video 3", true, false);
		hold("/youtube/y");
		choose(results(app), 0, VIDEO);
		waitFor(() -> item(downloads(app), 0).StatusDownload == 1);
		// The static list outlives the recreated screen, so the same download is listed.
		before.recreate(); // a rotation: the process and its list live on
		assertEquals(1, downloads(before.get()).getCount());
		Bundle saved = new Bundle();
		// The state goes through a parcel and the static list is cleared, so the new screen must
		// rebuild its list from the bundle alone. The held requests are let go first, and the test
		// expects the new screen to download the running video again until it finishes.
		before.saveInstanceState(saved);
		// A new process reads the state back from its parcel
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		release("/youtube/y");
		forgetDownloads();
		VideoDownloader again = Robolectric.buildActivity(VideoDownloader.class)
				.setup(Bundle.CREATOR.createFromParcel(parcel)).get();
		ListView list = downloads(again);
		assertEquals(1, list.getCount());
		waitFor(() -> item(list, 0).StatusDownload == 2);
		assertSaved(catalogFile("youtube", "y3.mp4"), item(list, 0), "Video/cat video 3.mp4");
	}
}
