package com.landeza.videodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The video and music subfolders. Saving writes them to config.dat, video on line 1 and music on
 * line 2, as VideoDownloader.onCreate reads them back.
 */
public class folders extends Activity {

	private EditText editVideo;
	private EditText editMusic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folders);
		editVideo = (EditText) findViewById(R.id.editVideo);
		editMusic = (EditText) findViewById(R.id.editMusic);
		editVideo.setText(VideoDownloader.directoryVideo);
		editMusic.setText(VideoDownloader.directoryMusic);
		findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoDownloader.directoryVideo = subfolder(editVideo, VideoDownloader.directoryVideo);
				VideoDownloader.directoryMusic = subfolder(editMusic, VideoDownloader.directoryMusic);
				try {
					FileWriter file = new FileWriter(VideoDownloader.directoryBase + VideoDownloader.directoryApp
							+ "config.dat");
					file.write(VideoDownloader.directoryVideo + "\n" + VideoDownloader.directoryMusic + "\n");
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				utils.checkmyDirectory(VideoDownloader.directoryBase + VideoDownloader.directoryVideo);
				utils.checkmyDirectory(VideoDownloader.directoryBase + VideoDownloader.directoryMusic);
				finish();
			}
		});
	}

	/**
	 * Like a line of config.dat, a field of one character or less leaves the folder as it is.
	 * Paths are joined by plain concatenation, so the subfolder keeps a trailing "/".
	 */
	private static String subfolder(EditText field, String current) {
		String name = field.getText().toString().trim();
		if (name.length() <= 1)
			return current;
		return name.endsWith("/") ? name : name + "/";
	}
}
