package com.fenbevan.tv.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Image cache for Volley's ImageLoader, bounded by total bitmap bytes rather than by entry count.
 */
public class BitmapLRUCache implements ImageLoader.ImageCache {

	private LruCache<String, Bitmap> mCache;
	
	public BitmapLRUCache(Context ctx) {
        ActivityManager am = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE));
        int memClass = am.getMemoryClass();
        
        // one eighth of the app's memory class, in bytes
        final int cacheSize = 1048576 * memClass / 8;

        // Evicted bitmaps are not recycled: an image view may still be drawing them.
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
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
