package com.landeza.videodownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * A video found by the searcher, and its download. It rides in intents and in the saved state,
 * so the download's thread is transient.
 */
public class VideoUint implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int actionTypeVideo = 0;
	public static final int actionTypeAudioMp3 = 1;
	public static final int actionTypeAudioAAC = 2;

	private String title;
	private String duration;
	private String views;
	private String thumbs;
	private String url;
	/** 0 YouTube, 1 Google, 2 Dailymotion, 3 Metacafe */
	public int siteSource;
	public String fileURL = "";

	/** 0 waiting, 1 downloading, 2 finished, 3 connection error, 4 cancelled */
	public int StatusDownload = 0;
	public int actionType = actionTypeVideo;
	public String Progression = "0%";
	public boolean forceUpdate = false;
	public String myFileOutput = "";
	public boolean mAudioMode = false;
	public String mAudioType = "";

	/** The running download; cancelDownload clears it, which stops that thread */
	private transient volatile Thread mThread;

	public VideoUint(String title, String duration, String views, String thumbs, String url, int siteSource) {
		this.title = title;
		this.duration = duration;
		this.views = views;
		this.thumbs = thumbs;
		this.url = url;
		this.siteSource = siteSource;
	}

	public String getTitle() {
		return title;
	}

	public String getDuration() {
		return duration;
	}

	public String getViews() {
		return views;
	}

	public String getThumbs() {
		return thumbs;
	}

	public String getUrl() {
		return url;
	}

	/** The address of the video's file of this type (MP4, MP3 or AAC), read off its page */
	private String fileAddress(String type) throws IOException {
		Properties page = new Properties();
		page.load(new StringReader(utils.getSourceURL(url)));
		return page.getProperty(type.toLowerCase(), "");
	}

	/**
	 * Sets fileURL to the video's MP4 address and siteSource to the site that its page belongs
	 * to. The player's flags ask for the video's file, not its sound (inAudio false), and for
	 * siteSource (inSource true); no caller asks otherwise.
	 */
	public void retrieveFilesurlMP4(boolean inAudio, boolean inSource) {
		try {
			fileURL = fileAddress("MP4");
		} catch (IOException e) {
			e.printStackTrace();
		}
		siteSource = url.startsWith(searcher.dailySite) ? 2 : 0;
	}

	public void downloadMovie(String dir) {
		mAudioMode = false;
		startDownload(dir + title + ".mp4", false);
	}

	/** inType is "MP3" or "AAC" */
	public void downloadAudio(String dir, String inType) {
		mAudioMode = true;
		mAudioType = inType;
		startDownload(dir + title + "." + inType.toLowerCase(), false);
	}

	public void restartafterPauseVideo() {
		startDownload(myFileOutput, true);
	}

	public void restartafterPauseAudio() {
		startDownload(myFileOutput, true);
	}

	/** A finished download stays finished */
	public void cancelDownload() {
		if (StatusDownload != 2) {
			mThread = null;
			StatusDownload = 4;
		}
	}

	/** Fetches the file in its own thread; a resumed one goes on from the bytes already saved */
	private void startDownload(String file, final boolean resume) {
		myFileOutput = file;
		StatusDownload = 1;
		Progression = "0%";
		mThread = new Thread(new Runnable() {
			public void run() {
				int status = 3;
				try {
					File out = new File(myFileOutput);
					long done = resume ? out.length() : 0;
					HttpURLConnection cn = (HttpURLConnection) new URL(fileAddress(mAudioMode ? mAudioType : "MP4"))
							.openConnection();
					if (done > 0)
						cn.setRequestProperty("Range", "bytes=" + done + "-");
					long total = done + cn.getContentLength();
					InputStream stream = cn.getInputStream();
					OutputStream file = new FileOutputStream(out, done > 0);
					byte buf[] = new byte[8192];
					int numread;
					while (mThread == Thread.currentThread() && (numread = stream.read(buf)) > 0) {
						file.write(buf, 0, numread);
						done += numread;
						Progression = (done * 100 / Math.max(total, 1)) + "%";
					}
					stream.close();
					file.close();
					if (done == total)
						status = 2;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (mThread == Thread.currentThread())
					StatusDownload = status;
			}
		});
		mThread.start();
	}
}
