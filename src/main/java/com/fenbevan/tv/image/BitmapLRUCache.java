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

	private LruCache<Integer, Bitmap> mCache;
	
	public BitmapLRUCache(Context ctx) {
        ActivityManager am = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE));
        int memClass = am.getMemoryClass();
        
        // one eighth of the app's memory class, in bytes
        final int cacheSize = 1048576 * memClass / 8;

        mCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
            
            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {            	
            	super.entryRemoved(evicted, key, oldValue, newValue);
            	// Only bitmaps pushed out by the size limit are recycled, not ones removed or
            	// replaced by a put.
            	if(evicted){
            		oldValue.recycle();
            	}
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
