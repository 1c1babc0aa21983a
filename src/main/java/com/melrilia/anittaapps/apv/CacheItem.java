package com.melrilia.anittaapps.apv;

/**
 * The cache entry of one audio URI: its status, its progress, whether its file has been
 * downloaded and where that file is.
 *
 * @see AudioCacheMap
 */
public class CacheItem {

    /**
     * The states of a cached item. The names are sent in the service's STATUS_CHANGE broadcasts
     * and written to the cache files, so they must not change.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public Status status = Status.NONE;

    /**
     * Progress of the item, as set through the service's setItemProgress (the screens reset it
     * to 0 when a track is replayed).
     */
    public int progress;

    /**
     * True once the file at {@link #path} holds the whole download.
     */
    public boolean downloaded;

    /**
     * Path of the item's file in the cache directory, or "" if it has none.
     */
    public String path = "";

    /**
     * Returns a new item for a URI that has no entry: status NONE, not downloaded, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    // A copy, so that a caller holding it does not see or make later changes to the map's item.
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        item.path = path;
        return item;
    }
}
