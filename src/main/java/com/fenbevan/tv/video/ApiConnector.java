/*
 * Static helpers around the shared ApiResponseCache instance. They clear it, store and read
 * entries by string key, and build the key for one channel's live schedule on one day in one zone.
 * Each read logs the cache's running hit and miss counts.
 */
package com.fenbevan.tv.video;

import android.util.Log;

import com.fenbevan.api.ApiResponseCache;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class ApiConnector {
    private static final String TAG = "ApiConnector";

    //api cache
    private static final String KEY_PREFIX_LIVE_SCHEDULE = "live_schedule";

    public static void clearCache() {
     Log.d(TAG, "clearCache: initiated");

        ApiResponseCache.getInstance().removeAll();
    }

    public static void saveResponseCache(String key, Object value) {
        ApiResponseCache.getInstance().put(key, value, -1L);
    }


    public static Object retrieveResponseFromCache(String key) {
        Object response;

        response = ApiResponseCache.getInstance().get(key);
        // The counts are read after the lookup, so they already include this get.
        Log.d(TAG, "cache: hits: "+ApiResponseCache.getInstance().hitCount()+", misses: "+ApiResponseCache.getInstance().missCount());

        return response;
    }

    /**
     * Joins the prefix, "v2", the date as yyyyMMdd, the channel id and the zone with underscores.
     * Each day, channel and zone combination therefore gets its own cache entry.
     */
    public static String getLiveScheduleKeyName(LocalDate date, long channelId, String tz) {
        // get key to build cache record with liveschedule response
        return String
                .format("%s_v2_%s_%s_%s"
                        , KEY_PREFIX_LIVE_SCHEDULE
                        , date.toString(DateTimeFormat.forPattern("yyyyMMdd"))
                        , channelId
                        , tz
                );
    }

}
