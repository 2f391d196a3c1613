package com.landeza.videodownloader;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches the sites whose flags are set, in its own thread. The results of every page launched
 * since the last Clear stay in one list, which getOrders reads once finished is true.
 */
public class searcher {

	/** Each site's address; the start and the tests point them at the stand-in site */
	public static String youTubeSite = "http://www.youtube.com";
	public static String dailySite = "http://www.dailymotion.com";

	public String textToFind = "";
	public boolean youTubeSearch = false;
	public boolean dailySearch = false;
	// No search stands behind these two: onScroll only reads them
	public boolean googleSearch = false;
	public boolean metacafeSearch = false;

	public volatile boolean finished = true;
	public volatile boolean mCancel = false;
	/** The site being searched: 1 YouTube, 3 Dailymotion */
	public volatile int mStatus = 0;

	private ArrayList<VideoUint> mListe = new ArrayList<VideoUint>();

	public void Launchresearch(final int page) {
		mCancel = false;
		finished = false;
		new Thread(new Runnable() {
			public void run() {
				if (youTubeSearch) {
					mStatus = 1;
					siteSearch(youTubeSite, 0, page);
				}
				if (dailySearch) {
					mStatus = 3;
					siteSearch(dailySite, 2, page);
				}
				finished = true;
			}
		}).start();
	}

	/** Each line of the site's answer is a video: title, duration, views, thumbnail, page */
	private void siteSearch(String site, int siteSource, int page) {
		try {
			String answer = utils.getSourceURL(site + "/search?q="
					+ URLEncoder.encode(textToFind, "UTF-8") + "&page=" + page);
			for (String line : answer.split("\n")) {
				String[] v = line.split("\t");
				if (mCancel)
					return;
				if (v.length == 5)
					mListe.add(new VideoUint(v[0], v[1], v[2], v[3], v[4], siteSource));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void Cancel() {
		mCancel = true;
	}

	public void Clear() {
		mListe.clear();
	}

	public ArrayList<VideoUint> retriveListe() {
		return mListe;
	}
}
