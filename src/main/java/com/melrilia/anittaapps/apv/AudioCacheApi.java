package com.melrilia.anittaapps.apv;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache. Implemented by {@link AudioCacheService}.
 */
public interface AudioCacheApi {

    /**
     * Download the audio file at a URI into the current cache.
     *
     * @param fileName The URI of the file.
     * @return True if started to download, or already downloaded.
     */
    boolean downloadFileSimple(String fileName);

    /**
     * Download the audio file at a URI into the current cache.
     *
     * @param fileName  The URI of the file.
     * @param overwrite Download again even if the file is already cached.
     * @param autoPlay  Play song automatically when download completes.
     * @param intent    Intent to launch to start playing song.
     * @return True if started to download, or already downloaded.
     */
    boolean downloadFile(String fileName, boolean overwrite, boolean autoPlay, PendingIntent intent);

    /**
     * Cancel a queued or in-progress download.
     *
     * @param fileName The URI of the file.
     */
    void cancelDownload(String fileName);

    /**
     * Delete the cached audio file for a URI.
     *
     * @param fileName The URI of the file.
     * @return True if the file was cached and its deletion was handled.
     */
    boolean deleteFile(String fileName);

    /**
     * Set the progress for an item.
     *
     * @param label    A string label identifying the item.
     * @param progress The progress.
     */
    void setItemProgress(String label, int progress);

    /**
     * Select the cache file that the service should work with.
     *
     * @param fileName The name of the file that the data is stored in.
     */
    void selectCacheFile(String fileName);

    /**
     * Load another cache file, merge it into the current map and delete it.
     *
     * @param fileName The name of the cache file to merge.
     */
    void mergeCacheFile(String fileName);

    /**
     * Query for an existing key label in the current cache map.
     *
     * @param label The key label to query.
     * @return true if the current cache map has an item for the label.
     */
    boolean isItemAvailable(String label);

    /**
     * Get the cache item for a label.
     *
     * @param label The key label to look up.
     * @return The item, or {@link CacheItem#empty()} if there is none.
     */
    CacheItem getCacheItem(String label);

    /**
     * Get the path of a cached audio file.
     *
     * @param label The URI of an item, or an item's {@link CacheItem#path}.
     * @return The path, or "" if there is none.
     */
    String getCachedFilePath(String label);

    /**
     * Set the downloaded flag for an item.
     *
     * @param label      A string label identifying the item.
     * @param downloaded The new value of the flag.
     */
    void setItemDownloaded(String label, boolean downloaded);

    /**
     * Set the status for an item.
     *
     * @param label  A string label identifying the item.
     * @param status The status enum for this item.
     */
    void setItemStatus(String label, CacheItem.Status status);
}
