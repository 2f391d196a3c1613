/*
 * Base for the app's tests. Before each test it mounts storage, resets VideoDownloader's folders,
 * search and download list, writes a fresh catalog of videos, thumbnails and index files into a
 * temporary folder, starts a VideoSite on it and points searcher's sites there. Helpers start the
 * app with the disclaimer already accepted, fill the Find tab, run the main looper while real time
 * passes until a condition holds, and click rows and menu items. hold and release block the
 * server's answers behind one latch, which stopSite also opens so that no request stays blocked.
 */
package com.landeza.videodownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import site.VideoSite;

/**
 * Each test starts as a new process would: storage mounted, the app's statics fresh, and a stand-in
 * site with 12 "cat video" videos on YouTube and 2 "cat clip" on Dailymotion.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File catalog;
	VideoSite site;
	/**
	 * One latch per test, shared by every held path; once counted down it never blocks again.
	 */
	CountDownLatch gate = new CountDownLatch(1);

	@Before
	public void newProcess() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VideoDownloader.directoryBase = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		VideoDownloader.directoryVideo = "Video/";
		VideoDownloader.directoryMusic = "Music/";
		// These live in VideoDownloader's statics, so they are set back by hand to begin as a
		// fresh start.
		VideoDownloader.mySearch = null;
		forgetDownloads();
		catalog = tmp.newFolder();
		catalogSite("youtube", "y", 12, "cat video");
		catalogSite("dailymotion", "d", 2, "cat clip");
		site = new VideoSite(0, catalog);
		String base = "http://127.0.0.1:" + site.server.getAddress().getPort();
		searcher.youTubeSite = base + "/youtube";
		searcher.dailySite = base + "/dailymotion";
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void stopSite() {
		gate.countDown();
		site.server.stop(0);
	}

	static void forgetDownloads() throws Exception {
		// m_VideoDownload is a private static field, cleared by reflection.
		var list = VideoDownloader.class.getDeclaredField("m_VideoDownload");
		list.setAccessible(true);
		list.set(null, null);
	}

	private void catalogSite(String name, String id, int count, String title) throws Exception {
		File dir = new File(catalog, name);
		dir.mkdirs();
		StringBuilder index = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			// For id "y", i 3 and "cat video" the line reads "y3\tcat video 3\t3:03\t300"; i 12
			// gives a duration of "12:02".
			index.append(id + i + "\t" + title + " " + i + "\t" + i + ":0" + i % 10 + "\t" + i * 100 + "\n");
			for (String type : new String[] { "mp4", "mp3", "aac" })
				Files.write(new File(dir, id + i + "." + type).toPath(), bytes(i * 20000 + type.charAt(2)));
			try (FileOutputStream png = new FileOutputStream(new File(dir, id + i + ".png"))) {
				Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		}
		Files.writeString(new File(dir, "index.txt").toPath(), index);
	}

	static byte[] bytes(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes each file's content repeat from run to run, while different
		// sizes get different bytes.
		new Random(size).nextBytes(data);
		return data;
	}

	byte[] catalogFile(String site, String name) throws Exception {
		return Files.readAllBytes(new File(catalog, site + "/" + name).toPath());
	}

	/** Requests to this path wait for the gate, then fail with 503 */
	void hold(String path) {
		// HttpServer matches contexts by path prefix, so "/youtube/y" catches every y-file. Each
		// request blocks its handler until the latch opens, then gets a 503 with no body.
		site.server.createContext(path, exchange -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
	}

	void release(String path) {
		// New requests are served normally again, while the ones already waiting are let go and
		// still get their 503.
		site.server.removeContext(path);
		gate.countDown();
	}

	/** The disclaimer accepted at an earlier start */
	static void accepted() throws Exception {
		// An empty config.dat is enough for the app to skip the disclaimer.
		new File(VideoDownloader.directoryBase + VideoDownloader.directoryApp).mkdirs();
		new File(VideoDownloader.directoryBase + VideoDownloader.directoryApp + "config.dat").createNewFile();
	}

	static VideoDownloader start() throws Exception {
		accepted();
		return Robolectric.buildActivity(VideoDownloader.class).setup().get();
	}

	/** Runs the main thread's work, real time passing too, until done holds (15 s at most) */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 600 rounds of 25 ms come to 15 s of real time at most, each also moving the main looper
		// on by 100 ms; the assert fails the test if done never holds.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	/** Fills the Find tab and presses Find */
	static void find(VideoDownloader app, String text, boolean youtube, boolean daily) {
		((EditText) app.findViewById(R.id.editFind)).setText(text);
		((CheckBox) app.findViewById(R.id.chkYoutube)).setChecked(youtube);
		((CheckBox) app.findViewById(R.id.chkDaily)).setChecked(daily);
		app.findViewById(R.id.findBtn).performClick();
	}

	/** Find, and wait for the progress dialog to close */
	static void search(VideoDownloader app, String text, boolean youtube, boolean daily) throws InterruptedException {
		find(app, text, youtube, daily);
		// The newest dialog right after Find is taken to be its progress dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> VideoDownloader.mySearch.finished && !progress.isShowing());
	}

	static ListView results(VideoDownloader app) {
		return app.getListView();
	}

	static ListView downloads(VideoDownloader app) {
		return app.findViewById(R.id.android_myviewdownload);
	}

	static VideoUint item(ListView list, int row) {
		return (VideoUint) list.getAdapter().getItem(row);
	}

	/** Clicks a row, then the item `which` of the menu that it opens */
	static AlertDialog choose(ListView list, int row, int which) {
		// Position and id are both row.
		list.performItemClick(null, row, row);
		// The row's click shows its menu as the newest alert dialog.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(which);
		return menu;
	}
}
