package com.melrilia.anittaapps.apv;

/**
 * Told about every status set on an item of an {@link AudioCacheMap}.
 */
public interface StatusListener {
    /**
     * @param fileName The URI the item belongs to.
     * @param status   The status just set.
     */
    void onStatusChanged(String fileName, CacheItem.Status status);
}
