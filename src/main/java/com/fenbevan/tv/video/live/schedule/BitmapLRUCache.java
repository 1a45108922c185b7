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
	 * Keys are url.hashCode(), so two URLs with equal hash codes share one entry.
	 */
	private LruCache<Integer, Bitmap> mCache;

	public BitmapLRUCache(Context ctx) {
		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		// Limit is one eighth of the memory class in bytes. For example, a memory class of 64
		// gives 64 * 1024 * 1024 / 8 = 8388608 bytes.
		mCache = new LruCache<Integer, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Integer key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}

			@Override
			protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				// Only bitmaps pushed out by the size limit are recycled. Entries replaced by put
				// or removed explicitly are not touched here.
				if(evicted)
					oldValue.recycle();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url.hashCode());
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url.hashCode(), bitmap);
	}

}
