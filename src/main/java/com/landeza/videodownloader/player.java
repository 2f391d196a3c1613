/*
 * Plays a video full screen: it resolves a link from the VideoUint passed in the intent and shows
 * it on a SurfaceView through a MediaPlayer, with a spinner dialog shown meanwhile. A Handler on
 * the UI thread polls every 100 ms. It first resolves the link. For site sources 0 and 3 it takes
 * the link as the stream URL; for others it starts a thread that copies the file into temp.mp4 and
 * reports a percentage in buffered. Once mVideoURL is set and surfaceCreated has set mReady, the
 * handler calls playVideo. cancelStream is shared between the UI and download threads to stop the
 * copy.
 */
package com.landeza.videodownloader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.MediaController;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The activity is its own listener for surface and player events; the MediaPlayerControl methods
 * at the end are stubs.
 */
public class player extends Activity implements MediaController.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback
{
	private final String TAG = "player";
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_PROGRESS = 4;
	private MediaController mMediaController;
	private VideoUint mVideoUnit;
	private Handler mProgressHandler;
	private int mVideoWidth;
	private int mVideoHeight;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private boolean loaded = false;
	private String mVideoURL = "";
	/**
	 * The dialog built in onCreateDialog, for the handler and the media callbacks; it stays null
	 * until showDialog runs.
	 */
	private ProgressDialog 	mProgressDialog;
	private MediaPlayer mMediaPlayer;
	/**
	 * Set by surfaceCreated; the handler holds off playVideo until then, because setDisplay needs
	 * a created surface.
	 */
	private boolean mReady = false; 
	/**
	 * Guards link retrieval so it runs on one polling tick only.
	 */
	private boolean firstLaunch = false;
	/**
	 * Goes from 0 before the first tick to 1 after it, then to 2 once the link is resolved; only
	 * the dialog texts depend on it.
	 */
	private int StatusCurrent = 0;
	private int mPercent = 0;
	/**
	 * Written by the download thread and read by the handler; percent of the content length copied
	 * so far.
	 */
	private int buffered = 0;
	private boolean cancelStream = false;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id) {
		// showDialog calls this once, on the first show, which is what makes mProgressDialog
		// non-null before onCreate uses it.
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.info);
			// Set the title of the progress dialog
			mProgressDialog.setTitle(getString(R.string.fetchingVideo));
			//Horizontal or Spinner 
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(""); 
			dialog = mProgressDialog;
			break;
		// Any other id gives no dialog.
		default: 
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		mReady = false;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mVideoUnit = (VideoUint) getIntent().getSerializableExtra("com.landeza.videodownloader.VideoUint");
		setContentView(R.layout.player);
 
		mPreview = (SurfaceView) findViewById(R.id.surface);
		holder = mPreview.getHolder();
		
		holder.addCallback(this);
		// Older platform versions need this surface type for the surface a MediaPlayer draws to.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		StatusCurrent = 0;
		SetDialogProgressHandler();
		showDialog(DIALOG_PROGRESS);
		// The dialog exists here because showDialog built it synchronously just above.
		mProgressDialog.setProgress(0);
		// The first message runs the handler's status-0 branch, which starts the polling loop.
		mProgressHandler.sendEmptyMessage(0);
	}

	private void SetDialogProgressHandler() 
 	{
		// Created on the UI thread, so handleMessage runs there. Each branch reschedules itself,
		// except the one that calls playVideo, which ends the polling.
		mProgressHandler = new Handler() 
		{
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (StatusCurrent == 0) {
					mProgressDialog.setTitle(getString(R.string.fetchingVideo));
					mProgressDialog.setMessage(getString(R.string.retrieveLink));
					StatusCurrent = 1;
					mProgressHandler.sendEmptyMessageDelayed(0, 100);
				} else {
					if (StatusCurrent == 1) {
						mProgressDialog.setTitle(getString(R.string.BufferingVideo));
						mProgressDialog.setMessage(getString(R.string.Buffering) + " " + mPercent + "%");
					} else {
						mProgressDialog.setTitle(getString(R.string.BufferingVideo));
						mProgressDialog.setMessage(getString(R.string.Buffering) + " " + mPercent + "%");
					}
					
					// With a URL known, the handler only waits for the surface.
					if (mVideoURL.length() > 0) {
						if (mReady) {
							playVideo();
						} else {
							mProgressHandler.sendEmptyMessageDelayed(0, 100);
						}
					} else {
						if (firstLaunch == false) {
							firstLaunch = true;
							cancelStream = false;
							// This runs before fileURL and siteSource are read below.
							mVideoUnit.retrieveFilesurlMP4(false, true);
							// Sources 0 and 3 are streamed directly, the others go through a temp file
							if ((mVideoUnit.siteSource == 0) || (mVideoUnit.siteSource == 3)) {
								mVideoURL = mVideoUnit.fileURL;
							} else {
								downloadTempMovie(mVideoUnit.fileURL);
							}
							StatusCurrent = 2;
							mProgressHandler.sendEmptyMessageDelayed(0, 100);
						} else {
							// For temp-file sources, the local path becomes the URL once buffered
							// reaches 10, and play starts while the copy goes on. If the user has
							// closed the dialog, the copy stops and what was written so far is
							// played.
							if ((mVideoUnit.siteSource != 0) && (mVideoUnit.siteSource != 3)) {
								if (buffered >= 10) mVideoURL = VideoDownloader.directoryBase + VideoDownloader.directoryApp + "temp.mp4";
								if (mProgressDialog.isShowing() == true) {
									mProgressDialog.setMessage(getString(R.string.Buffering) + " " + buffered + "%");
								} else {
									cancelStream = true;
									mVideoURL = VideoDownloader.directoryBase + VideoDownloader.directoryApp + "temp.mp4";
								}
							} 
							mProgressHandler.sendEmptyMessageDelayed(0, 100);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Errors are swallowed, so a missing file does not stop a new download.
	 */
	public void tryRemoveFileTemp()
	{
		String sPathToFile = VideoDownloader.directoryBase + VideoDownloader.directoryApp + "temp.mp4";
		try
		{
			utils.removeFile(sPathToFile);
		}
		catch(Exception e) {}
	}
	
	public void downloadTempMovie(final String in_UrlFile)
	{
        final Thread t = new Thread(new Runnable() {
			public void run() 
			{
				buffered = 0;
				// Only network URLs are fetched; otherwise the thread ends with buffered still 0.
				boolean isOnline = URLUtil.isNetworkUrl(in_UrlFile);
				try
				{
					if (isOnline)
					{
						URL url = new URL(in_UrlFile);
						URLConnection cn = url.openConnection();
						cn.connect();
						InputStream stream = cn.getInputStream();
						if (stream == null)
							throw new RuntimeException("stream is null");
						int FileSize = cn.getContentLength();
						// An unknown length (-1) becomes 1, so buffered equals bytes times 100:
						// after the first 128 bytes it is 12800, past the 10 needed to start play.
						if (FileSize <= 0) FileSize = 1; 
						tryRemoveFileTemp();
						// Reset after the old file is removed, so the loop below runs until the
						// end of the stream or until finish sets it again.
						cancelStream = false;
						int downloaded = 0;
						BufferedOutputStream file = new BufferedOutputStream(new FileOutputStream(VideoDownloader.directoryBase + VideoDownloader.directoryApp + "temp.mp4"));
						int numread;
						byte buf[] = new byte[128];
						while (cancelStream == false) {
							numread = stream.read(buf);
							if( numread <= 0 )
								break;
							file.write(buf, 0, numread);
							downloaded += numread;
							float tmp = downloaded;
							// Recomputed after every 128-byte chunk; for example, 200,064 of
							// 2,000,000 bytes gives 10.0032, which rounds to 10.
							tmp = ((tmp / FileSize) * 100);							
							buffered = Math.round(tmp);
						}
						stream.close();
						file.close();
					}
				}
				catch(IOException e) 
				{
					// With nothing to play yet, the handler would wait for the buffer forever
					runOnUiThread(new Runnable() {
						public void run() {
							// Only closes the player if no URL was set before the error.
							if (mVideoURL.length() == 0) cantPlay();
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Network streams report their buffer percentage here, which also updates the dialog text.
	 */
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) 
	{
		Log.d(TAG, "onBufferingUpdate percent:" + percent);
		mPercent = percent;
		mProgressDialog.setMessage(getString(R.string.Buffering) + " " + mPercent + "%");
	}

	/**
	 * The end of playback closes the activity.
	 */
	public void onCompletion(MediaPlayer mediaPlayer) 
	{
		finish();
		Log.d(TAG, "onCompletion called");
	}

	public void onPrepared(MediaPlayer mediaPlayer) 
	{
		Log.d(TAG, "onPrepared called");
		mVideoWidth = mMediaPlayer.getVideoWidth();
		mVideoHeight = mMediaPlayer.getVideoHeight();
		// A zero size leaves the dialog up and playback not started.
		if (mVideoWidth != 0 && mVideoHeight != 0) 
		{
			if (mVideoWidth > 480) mVideoWidth = 480;
			mProgressDialog.dismiss();
			mMediaPlayer.start();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) 
	{
		Log.d(TAG, "surfaceChanged called");
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) 
	{
		Log.d(TAG, "surfaceDestroyed called");
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.d(TAG, "surfaceCreated called");
		mReady = true;
	}

	private void playVideo() 
	{
		if (mVideoURL == "") 
		{ 
			Toast.makeText(this, "Can't play this file!", Toast.LENGTH_LONG).show();
		}
		try 
		{
			// A new player is built on each call; prepare() blocks the UI thread until the source
			// is ready.
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mVideoURL);
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepare();
		} 
		catch (Exception e) 
		{
			cantPlay();
		}
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	
	/** Tells the user that the video can't be played, and closes the player */
	private void cantPlay()
	{
		Toast.makeText(this, "Can't play this file!", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		try 
		{
			// Ends the download thread's loop and the handler's polling if they still run.
			cancelStream = true;
			// Drops pending poll messages, so handleMessage does not run after the activity is
			// gone.
			mProgressHandler.removeMessages(0);
			if(mMediaPlayer != null) 
			{ 
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		catch(Exception e) 
		{
		}
	}
	
	@Override
	public void finish() 
	{
		// cancelStream is set before stop, so the download loop ends even when there is no player
		// and stop throws.
		try 
		{
			cancelStream = true;
			mMediaPlayer.stop();
		} 
		catch(Exception e) 
		{
		}
		// Also when there is no player yet, or it can't stop
		super.finish();
	}

	//Implement MediaPlayerControl callback (else nothing compiles :-( ...)
	public void pause() {}
	/**
	 * Report zeros and false, so no pausing or seeking is offered.
	 */
	public int getBufferPercentage() { return 0; }
	public boolean canSeekForward() { return false; }
	public boolean canSeekBackward() { return false; }
	public boolean canPause() { return false; }
	public int getCurrentPosition() { return 0; }
	public int getDuration() { return 0; }
	public void seekTo(int pos) {}
	public boolean isPlaying() { return false; }
	public void start() {}
	public int getAudioSessionId() { return 0; }

}
