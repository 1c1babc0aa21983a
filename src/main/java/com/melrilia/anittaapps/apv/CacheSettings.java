package com.melrilia.anittaapps.apv;

import java.io.File;

/**
 * Where the audio cache keeps its files and whether it can be used.
 * <p>
 * The cache directory is the folder "audio_cache" in the directory named by the system property
 * {@code java.io.tmpdir}. When Android starts the app's process it sets that property to the
 * app's cache directory ({@code Context.getCacheDir()}), so the directory is known here without
 * a Context. Files there may be removed by the system when storage runs low; the screens then
 * find the file missing and mark the item as not downloaded.
 * </p>
 */
public class CacheSettings {

    private static final String CACHE_FOLDER = "audio_cache";

    /**
     * Queued downloads are started by the screens whenever they find them; the app has no
     * setting that turns this off.
     */
    private static final boolean AUTO_DOWNLOAD = true;

    private CacheSettings() {
    }

    /**
     * Returns the absolute path of the cache directory. The directory may not exist yet.
     */
    static String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir", ""), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * Returns true if the cache directory exists or can be created, and can be written to.
     */
    public static boolean isStorageAvailable() {
        File dir = new File(getCachePath());
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * Returns true if cached files can be used. The cache has no switch of its own, so it is on
     * whenever its storage is available.
     */
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    /**
     * Returns true if queued items are to be downloaded without asking.
     */
    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
