package com.landeza.videodownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fetches the thumbnails off the main thread, keeps them in a cache and sets them on their views.
 */
public class ImageLoader {

	private static ImageLoader instance;
	private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	private final LinkedBlockingQueue<Future<?>> mQueue = new LinkedBlockingQueue<Future<?>>();
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized ImageLoader getInstance() {
		if (instance == null)
			instance = new ImageLoader();
		return instance;
	}

	/**
	 * A recycled row's view takes the image of its latest address only. The adapters' flag asks
	 * for the cache, which every image goes through.
	 */
	public void load(final ImageView view, final String url, boolean cached) {
		view.setTag(url);
		synchronized (mCache) {
			view.setImageBitmap(mCache.get(url));
			if (mCache.containsKey(url))
				return;
		}
		mQueue.add(mExecutor.submit(new Runnable() {
			public void run() {
				try {
					InputStream stream = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(stream);
					stream.close();
					synchronized (mCache) {
						mCache.put(url, bitmap);
					}
					mHandler.post(new Runnable() {
						public void run() {
							if (url.equals(view.getTag()))
								view.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

	/** Drops the loads not done yet */
	public void clearQueue() {
		Future<?> load;
		while ((load = mQueue.poll()) != null)
			load.cancel(false);
	}

	public void clearCache() {
		synchronized (mCache) {
			mCache.clear();
		}
	}
}
