/*
 * Robolectric tests that drive the VideoDownloader activity from a search on both video sites to
 * the result list, paging, playback and the info screen. They check rows, toasts, dialogs and
 * media player data sources. The tests read static state on VideoDownloader (mySearch, mPage), and
 * each step that depends on work finishing later is gated by a waitFor condition rather than
 * asserted at once.
 */
package com.landeza.videodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SearchTest extends AppTestCase {

	/**
	 * Casts the child with the given id to TextView, so it throws ClassCastException if that id is
	 * not a text view in the row.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Picks Play on a result, and opens the player */
	static player play(VideoDownloader app, int row) {
		choose(results(app), row, 0);
		// getNextStartedActivity consumes the intent that the Play choice started, so each call to
		// play opens a new player, and setup takes it through create and resume.
		return Robolectric.buildActivity(player.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void searchBothSitesListsEveryVideo() throws Exception {
		VideoDownloader app = start();
		// Holding the YouTube search request lets the test see the progress dialog while the
		// search is still stuck on that site.
		hold("/youtube/search");
		find(app, "Cat 1", true, true);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Both conditions are met while the request is held: the search reports status 1 and the
		// dialog message names YouTube.
		waitFor(() -> VideoDownloader.mySearch.mStatus == 1);
		waitFor(() -> shadowOf(progress).getMessage().toString().endsWith(" on YouTube"));
		release("/youtube/search");
		waitFor(() -> VideoDownloader.mySearch.finished && !progress.isShowing());
		assertEquals(1, results(app).getCount()); // Dailymotion's answer, past YouTube's failure

		search(app, "Cat 1", true, true);
		ListView list = results(app);
		assertEquals(5, list.getCount()); // cat video 1, 10, 11, 12, cat clip 1
		// Index 4 is the last of the five rows, the only Dailymotion result, which is why its site
		// icon below is the daily drawable while row 0 gets youtube.
		View row = list.getAdapter().getView(4, null, list);
		assertEquals("cat clip 1", text(row, R.id.toptext));
		// The bottom line joins the duration with the view count in parentheses.
		assertEquals("Duration: 1:01 (100)", text(row, R.id.bottomtext));
		ImageView site = row.findViewById(R.id.sourcesite);
		assertEquals(R.drawable.daily, shadowOf(site.getDrawable()).getCreatedFromResId());
		ImageView thumb = row.findViewById(R.id.icon);
		// The thumbnail only gets a bitmap once the image has loaded after the row was built.
		waitFor(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
		assertEquals(R.drawable.youtube,
				shadowOf(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.sourcesite)).getDrawable())
						.getCreatedFromResId());

		search(app, "cat", false, true);
		assertEquals(2, list.getCount());
		// With only Dailymotion ticked, every row comes from that site, and its rows carry
		// siteSource 2.
		assertEquals(2, item(list, 1).siteSource);
	}

	@Test
	public void emptyTextOrNoSiteSearchesNothing() throws Exception {
		VideoDownloader app = start();
		find(app, "", true, true);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.noQueryStr)));
		find(app, "cat", false, false);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.noSiteSelected)));
		// No dialog was shown for either input, so neither case started a search.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void cancelShowsNothing() throws Exception {
		VideoDownloader app = start();
		hold("/youtube/search");
		find(app, "cat", true, true);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The positive button cancels the search, and it is pressed while the YouTube request is
		// still held.
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // while the search is held
		release("/youtube/search");
		waitFor(() -> VideoDownloader.mySearch.finished && !progress.isShowing());
		// The request completes after the cancel, but its results are not listed.
		assertEquals(0, results(app).getCount());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPagesUpToTheCap() throws Exception {
		VideoDownloader app = start();
		search(app, "cat", true, true);
		ListView list = results(app);
		assertEquals(12, list.getCount());
		// With first visible row 6 and 6 visible rows out of 12, 6 + 6 = 12 reaches the end, which
		// loads page 2 and brings the count to 14.
		app.onScroll(list, 6, 6, 12);
		waitFor(() -> list.getCount() == 14);
		assertEquals("cat video 11", item(list, 12).getTitle());
		// Both sites: the cap is page 4
		VideoDownloader.mPage = 4;
		// This scroll also reaches the end (8 + 6 = 14), but at page 4 nothing more is fetched and
		// mPage stays at 4.
		app.onScroll(list, 8, 6, 14);
		assertEquals(4, VideoDownloader.mPage);
	}

	@Test
	public void playStreamsYouTubeAndBuffersDailymotion() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer shadow is collected as it is created, so the test can read each
		// player's data source in order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		VideoDownloader app = start();
		search(app, "1", true, true);
		player youtube = play(app, 0);
		youtube.surfaceCreated(null);
		waitFor(() -> players.size() == 1 && players.get(0).getDataSource() != null);
		// The YouTube result is streamed straight from its address on the site.
		assertEquals(DataSource.toDataSource(searcher.youTubeSite + "/y1.mp4"), players.get(0).getDataSource());

		player daily = play(app, 4);
		daily.surfaceCreated(null);
		// The Dailymotion result is played from temp.mp4 in the app folder, not from its address.
		String temp = VideoDownloader.directoryBase + VideoDownloader.directoryApp + "temp.mp4";
		waitFor(() -> players.size() == 2 && players.get(1).getDataSource() != null);
		assertEquals(DataSource.toDataSource(temp), players.get(1).getDataSource());
		byte[] expected = catalogFile("dailymotion", "d1.mp4");
		// The file is still being written when the player gets it, so the test waits for the full
		// length before comparing bytes.
		waitFor(() -> new File(temp).length() == expected.length);
		assertArrayEquals(expected, Files.readAllBytes(new File(temp).toPath()));
	}

	@Test
	public void playerSaysWhenItCantPlayAndClosesBeforeItPlays() throws Exception {
		VideoDownloader app = start();
		search(app, "1", true, true);
		player early = play(app, 0);
		early.finish(); // what the Back key calls
		assertTrue(early.isFinishing());

		// Makes setting this address as the data source throw, so the player must show the toast
		// and finish.
		ShadowMediaPlayer.addException(DataSource.toDataSource(searcher.youTubeSite + "/y1.mp4"), new IOException("gone"));
		player youtube = play(app, 0);
		youtube.surfaceCreated(null);
		waitFor(youtube::isFinishing);
		assertEquals("Can't play this file!", ShadowToast.getTextOfLatestToast());

		// With the file gone, the Dailymotion copy cannot be made, and that failure shows a second
		// toast.
		new File(catalog, "dailymotion/d1.mp4").delete();
		player daily = play(app, 4);
		daily.surfaceCreated(null);
		waitFor(daily::isFinishing);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void infoShowsTheVideo() throws Exception {
		VideoDownloader app = start();
		search(app, "cat clip 2", false, true);
		choose(results(app), 0, 1);
		infosvideos info = Robolectric.buildActivity(infosvideos.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The info text lists the title, the duration, the view count and the site name, one per
		// line.
		assertEquals("cat clip 2\nDuration: 2:02\n200 views\nDailymotion",
				((TextView) info.findViewById(R.id.infoText)).getText().toString());
	}
}
