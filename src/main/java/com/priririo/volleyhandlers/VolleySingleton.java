/*
 * Lazily builds one ImageLoader over a Volley request queue and gives every caller the same
 * loader, caching fetched images in memory by URL. The first getInstance() call needs
 * NewsActivity's application context to be set already.
 */
package com.priririo.volleyhandlers;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.priririo.priririo.NewsActivity;

// One request queue for the app's images, made on the application context that NewsActivity
// keeps, with an in-memory image cache
public class VolleySingleton {
	private static VolleySingleton instance;
	private final ImageLoader imageLoader;

	private VolleySingleton() {
		RequestQueue requestQueue = Volley.newRequestQueue(NewsActivity.getAppContext());
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// This LruCache counts entries, so at most 20 bitmaps stay cached whatever their size,
			// and the least recently used one goes first.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	/**
	 * Synchronized so that two threads calling it first cannot build two queues.
	 */
	public static synchronized VolleySingleton getInstance() {
		if (instance == null) {
			instance = new VolleySingleton();
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
