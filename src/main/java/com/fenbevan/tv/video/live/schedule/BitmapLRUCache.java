package com.fenbevan.tv.video.live.schedule;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Simple cache adapter for the Volley ImageLoader
 */
public class BitmapLRUCache implements ImageLoader.ImageCache {
	/**
	 * Keyed by the whole URL.
	 */
	private LruCache<String, Bitmap> mCache;

	public BitmapLRUCache(Context ctx) {
		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		// Limit is one eighth of the memory class in bytes. For example, a memory class of 64
		// gives 64 * 1024 * 1024 / 8 = 8388608 bytes. Evicted bitmaps are not recycled: an image
		// view may still be drawing them.
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}

}
