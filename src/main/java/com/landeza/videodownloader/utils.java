package com.landeza.videodownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class utils {

	/** 1 when the file exists, 0 when it is missing */
	public static int checkmyFile(String sPath) {
		return new File(sPath).exists() ? 1 : 0;
	}

	/** Makes the folder if it is missing: 0 when it is there, -1 when it can't be made */
	public static int checkmyDirectory(String sPath) {
		File dir = new File(sPath);
		return (dir.isDirectory() || dir.mkdirs()) ? 0 : -1;
	}

	/** The body of an address as text; an IOException when it can't be read */
	public static String getSourceURL(String sURL) throws IOException {
		InputStream stream = new URL(sURL).openStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte buf[] = new byte[4096];
		int numread;
		while ((numread = stream.read(buf)) > 0) {
			text.write(buf, 0, numread);
		}
		stream.close();
		return text.toString("UTF-8");
	}

	public static void removeFile(String sPath) {
		new File(sPath).delete();
	}
}
