package com.fenbevan.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watch positions (seconds) kept in memory per media id. Written from the watcher's background
 * thread, read on the main thread.
 */
public class AppCache {

    private static final AppCache instance = new AppCache();

    private final Map<Long, Integer> watchStatus = new ConcurrentHashMap<Long, Integer>();

    public static AppCache getInstance() {
        return instance;
    }

    public void setWatchStatus(long mediaId, int sec) {
        watchStatus.put(mediaId, sec);
    }

    /**
     * Null when no position was stored for this media.
     */
    public Integer getWatchStatus(Long mediaId) {
        return watchStatus.get(mediaId);
    }
}
