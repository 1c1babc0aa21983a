/*
 * Keeps one current AudioCacheMap, named by currentFileName, and drives separate loader, saver,
 * updater and downloader services through intents. It learns their results from four local
 * broadcast receivers, which are registered in onCreate and removed in onDestroy. A download marks
 * the item QUEUED, records its URI in pendingDownloads and raises a foreground notification.
 * Downloader broadcasts then move the item through its statuses, and each finished download lowers
 * foregroundCount until the service leaves the foreground and saves. Status changes stamp
 * lastChangeTime and are rebroadcast, so saves run only when that time is newer than lastSaveTime.
 * The static cachesByName registry finds maps by cache file name.
 */
package com.melrilia.anittaapps.apv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the current {@link AudioCacheMap}, downloads audio files
 * into it, deletes them again and broadcasts the resulting status changes.
 * <p>
 * Cache maps are loaded and saved by {@link AudioCacheLoader} and
 * {@link AudioCacheSaver}; downloads are done by {@link FileDownloader}.
 * </p>
 *
 * @see AudioCacheMap
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose save was started and not yet answered by the saver, or empty
     * when none is running. saveCache will not start a second save of this same name, and saver
     * broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the cache file being loaded, or empty. loadFile will not restart a load of this
     * name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only when
     * their name matches it.
     */
    private String loadingFileName;
    /**
     * Name of the cache file the current map belongs to. Empty means no file has been selected
     * yet, and selectCacheFile treats that as a request to merge the unnamed map into the file
     * selected next.
     */
    private String currentFileName = "";
    /**
     * A cache file waiting to be loaded once the running save ends. The saver receiver loads it on
     * SAVED, CANCELLED or ERROR and then clears it. loadFile also clears it when it starts that
     * same load itself.
     */
    private String pendingFileName = "";

    /**
     * Wall-clock times in milliseconds, compared by hasChangedSinceSave. lastSaveTime is set when
     * the saver reports SAVED for savingFileName. lastChangeTime is set on every status change and
     * after each load or merge.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * URIs whose download is under way. Repeat download requests for these URIs return early, and
     * only results for them, or for the current file, lower foregroundCount. The set is created
     * lazily and set back to null once emptied, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional second listener, told of each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener statusListener;

    /**
     * Number of started downloads still holding the foreground notification. When results bring it
     * to zero or below, it is clamped to zero and stopForeground is called.
     */
    private int foregroundCount;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates change the text
     * and bar of one shared builder.
     */
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Static, so all instances in the process share it. It is created on the first registration as
     * a ConcurrentHashMap, so it can be read and changed from different threads.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Set in onCreate. It carries this service's broadcasts and the helper services' results
     * within the app process, so no broadcast method may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each call counts one more foreground user and reposts the notification under the same id, so
     * several downloads share one notification. The count is lowered only by the receivers, never
     * here.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register a cache map corresponding to a particular file name.
     *
     * @param fileName The file name.
     * @param map      The cache map, or null to remove the registration.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so nothing is ever registered or removed under an empty
        // key.
        if (fileName != null && fileName.length() > 0) {
            // Created on first use. Until then getCacheMap returns null instead of failing.
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                // A non-null map replaces any earlier map under the name. A null map removes the
                // name, as the javadoc states.
                if (map != null) {
                    cachesByName.put(fileName, map);
                } else {
                    cachesByName.remove(fileName);
                }
            }
        }
    }

    /**
     * Get the cache map associated with a file name.
     *
     * @param fileName The file name.
     * @return The cache map, or null if the map isn't present.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Null or empty names never match, and a registry that was never created also gives null.
        if (fileName != null && fileName.length() > 0) {
            if (cachesByName != null) {
                return cachesByName.get(fileName);
            }
        }
        return null;
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates: in the field initializer, in
     * onCreate and in setCurrentFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    // Remember that a cache file was not found, so it is not merged again.
    private static void markNotFound(Context context, String fileName) {
        // The flag is stored in the private preferences file AudioCacheService under notfound_
        // plus the cache name, for example notfound_old.cache. apply updates the in-memory
        // preferences at once and writes to disk in the background.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Whether a cache file has been marked as not found.
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean retVal = false;
        // Gives false for null or empty names and for names never marked, because the preference
        // default is false. A true result makes mergeCacheFile skip the file.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                retVal = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return retVal;
    }

    // Returns the part of a path after its last '/', or after its last '\' if it has no '/'.
    private static String fileNameFromPath(String path) {
        // A null path gives an empty string instead of throwing, which keeps the notification text
        // non-null.
        if (path == null) {
            return "";
        }
        // The last '/' wins when present. Example: /data/cache/track.mp3 gives track.mp3.
        // C:\music\a.ogg has no '/', so its last backslash is used and gives a.ogg. A name with
        // neither separator, such as track.mp3, is returned unchanged.
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    /**
     * Announces that a URI finished downloading to the given path. The ALREADY_IN_CACHE, DELETED,
     * ERROR, CANCELLED and LOADED helpers below follow the same pattern: one action, the default
     * category and extras, sent through localBroadcastManager.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", uri);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", uri);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", uri);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, sent when the failing item or
     * the reason is not known.
     */
    final void broadcastError() {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries both the message and the item it concerns, on the same
     * ERROR action.
     */
    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED and LOADED carry a cache file name under FILENAME, not a download URI.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrilia.anittaapps.apv.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Download the audio file at a URI into the current cache.
     *
     * @param fileName The URI of the file.
     * @return True if started to download, or already downloaded.
     */
    public final boolean downloadFileSimple(String fileName) {
        // Same as downloadFile with no overwrite, no autoplay and no intent to launch.
        return downloadFile(fileName, false, false, null);
    }

    /**
     * Download the audio file at a URI into the current cache.
     *
     * @param fileName  The URI of the file.
     * @param overwrite Download again even if the file is already cached.
     * @param autoPlay  Play song automatically when download completes.
     * @param intent    Intent to launch to start playing song.
     * @return True if started to download, or already downloaded.
     */
    public final boolean downloadFile(String fileName, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        // A URI already pending reports success without starting a second download or raising
        // foregroundCount again.
        if (isPending(fileName)) {
            return true;
        }

        // With no current map or an empty URI, nothing is started and false is returned.
        if (currentMap != null && fileName != null && fileName.length() > 0) {
            // Unless overwrite is set, a cached item whose file still exists is only marked READY
            // and announced as already in cache. If the file has vanished from disk, control falls
            // through and the item is downloaded again.
            if (!overwrite && currentMap.isCached(fileName)) {
                String path = currentMap.getCachedFilePath(fileName);
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setStatus(fileName, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fileName, path);
                    return true;
                }
            }
            // When storage is unavailable, false is returned and the item's status is left as it
            // was.
            if (CacheSettings.isStorageAvailable()) {
                currentMap.setStatus(fileName, CacheItem.Status.QUEUED);

                // The cache directory is created before the downloader runs. The new path is
                // stored in the map before getCachedFilePath reads it back into TO_PATH, so the
                // two always agree.
                new File(currentMap.getCachePath()).mkdirs();
                String path = currentMap.newFilePath(fileName);
                currentMap.setFilePath(fileName, path);

                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", fileName);
                dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.TO_PATH", currentMap.getCachedFilePath(fileName));
                dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", autoPlay);
                // The downloader carries this cache name back in its broadcasts.
                // FileDownloaderReceiver compares it with currentFileName to decide whether the
                // result belongs to the current map.
                dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUDIO_CACHE_FILENAME", currentFileName);
                dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT", intent);
                }
                dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");

                dlIntent.putStringArrayListExtra("com.melrilia.anittaapps.apv.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Every started download adds one to foregroundCount. The downloader and updater
                // results for a pending URI take one away, and the foreground state ends when the
                // count reaches zero.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The URI becomes pending only after startService. From then on, a repeat request
                // for it returns early at the isPending check.
                startService(dlIntent);
                addPendingDownload(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Delete the cached audio file for a URI.
     *
     * @param fileName The URI of the file.
     * @return True if the file was cached and its deletion was handled.
     */
    public final boolean deleteFile(String fileName) {
        // Every condition must hold, including that the item is cached. Otherwise false is
        // returned and nothing changes.
        if (currentMap != null && fileName != null && fileName.length() > 0
                && CacheSettings.isStorageAvailable() && currentMap.isCached(fileName)) {
            final String path = currentMap.getCachedFilePath(fileName);
            // A null or empty path skips all deletion work, yet the method still returns true.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The URI is copied into a final local so the asynchronous callback can use
                    // it.
                    final String key = fileName;
                    // FileDeleteTask deletes the file off this call. The map changes only in its
                    // callback and only on success. On failure an error naming the path is
                    // broadcast, and the item stays marked downloaded.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                currentMap.setDownloaded(key, false);
                                currentMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone from disk, so the map is corrected directly and no
                    // DELETED broadcast is sent.
                    currentMap.setDownloaded(fileName, false);
                    currentMap.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Cancel a queued or in-progress download.
     *
     * @param fileName The URI of the file.
     */
    public final void cancelDownload(String fileName) {
        // Only QUEUED or DOWNLOADING items are cancelled. For any other status, with no current
        // map, or with an empty URI, nothing is sent. The outcome arrives later as the
        // downloader's CANCELLED broadcast, which clears the pending entry and lowers
        // foregroundCount.
        if (currentMap != null) {
            if (fileName != null && fileName.length() > 0) {
                CacheItem.Status status = currentMap.getStatus(fileName);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.melrilia.anittaapps.apv.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", fileName);
                    intent.putExtra("com.melrilia.anittaapps.apv.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.melrilia.anittaapps.apv.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Load another cache file, merge it into the current map and delete it,
     * unless it is the current file or was marked as not found.
     *
     * @param fileName The name of the cache file to merge.
     */
    public final void mergeCacheFile(String fileName) {
        // fileName must be non-null, since length() is called first. The MERGE_AND_DELETE flag
        // makes the loader receiver merge the current map into the loaded one and delete the
        // source file, instead of treating the load as a selection.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melrilia.anittaapps.apv.extra.FILENAME", fileName);
            intent.putExtra("com.melrilia.anittaapps.apv.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Select the cache file that the service should work with.
     * <p>
     * If no file was selected before, the current map is merged into the
     * selected one; otherwise the current map is saved first.
     * </p>
     *
     * @param fileName The name of the file that the data is stored in.
     */
    public final void selectCacheFile(String fileName) {
        // fileName must be non-null. Examples: with currentFileName empty, selecting a.cache
        // merges the unnamed map into it. With a.cache current, selecting b.cache saves a.cache
        // first and switches without merging. Selecting a.cache again while it is current returns
        // at once.
        if (fileName.length() > 0) {
            boolean merge = false;
            if (currentMap != null) {
                if (!fileName.equals(currentFileName)) {
                    merge = currentFileName == null || currentFileName.length() <= 0;
                    if (!merge) {
                        saveCurrentCache();
                    }
                } else {
                    return;
                }
            }
            setCurrentFile(fileName, merge);
        }
    }

    // Register and save the current cache.
    private void saveCurrentCache() {
        // Registering under the current name keeps the map reachable through getCacheMap, so a
        // later selection of this name reuses it instead of loading again.
        registerCacheMap(this.currentFileName, this.currentMap);
        saveCacheFile(this.currentFileName);
    }

    // Sets a new current file name;
    private void setCurrentFile(String fileName, boolean merge) {
        // A map already registered under the name, such as one kept from an earlier selection, is
        // reused rather than loaded again.
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            // No map is registered under this name yet. A new map, holding the current map's
            // entries when merging, is registered and made current at once, the loader is started,
            // and its LOADED broadcast calls back into setCurrentFile.
            AudioCacheMap unnamed = merge ? currentMap : null;
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentMap.merge(unnamed);
            currentMap.statusListener = cacheStatusListener;
            // Registration comes before loadFile. When the LOADED broadcast calls setCurrentFile
            // for this name again, the name then resolves to a registered map and the second
            // branch runs.
            registerCacheMap(fileName, currentMap);
            loadFile(fileName);
        } else {
            // A registered map may carry other listeners or none, so both are set before it
            // becomes current.
            cacheMap.mapListener = mapListener;
            cacheMap.statusListener = cacheStatusListener;
            if (merge && currentMap != null) {
                // A map is never merged into itself. This case arises when LOADED reselects the
                // map that is already current.
                if (cacheMap != currentMap) {
                    cacheMap.merge(currentMap);
                }
            }
            currentMap = cacheMap;
        }
        // currentFileName changes only after the map is in place, in both branches. The receivers
        // compare incoming names against it.
        this.currentFileName = fileName;
    }

    // Add a file name to the pending list.
    private void addPendingDownload(String fileName) {
        // Created on the first pending download. The receivers set it back to null once it
        // empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    // is a file currently pending.
    final boolean isPending(String fileName) {
        // Null-safe membership test: a null URI or a missing set both give false.
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * Get the base file path for the current cache map.
     *
     * @return The path, or "" if there is no current cache.
     */
    public final String getCachePath() {
        // currentMap is set to null only in onDestroy, so this fallback and those of the
        // delegating accessors below apply only to calls that arrive after destruction.
        String path = "";
        if (currentMap != null) {
            path = currentMap.getCachePath();
        }
        return path;
    }

    /**
     * Get the file path for a cache item's label.
     *
     * @param label A string label to look up.
     * @return The file path, or "" if there is no current cache.
     */
    public final String getItemPath(String label) {
        String retVal = "";
        if (currentMap != null) {
            retVal = currentMap.getItemPath(label);
        }
        return retVal;
    }

    /**
     * Set the status for an item.
     *
     * @param label  A string label identifying the item.
     * @param status The status enum for this item.
     */
    public final void setItemStatus(String label, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(label, status);
        }
    }

    /**
     * Set the download progress for an item.
     *
     * @param label    A string label identifying the item.
     * @param progress The download progress.
     */
    public final void setItemProgress(String label, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(label, progress);
        }
    }

    /**
     * Set both the download progress and item status for an item.
     *
     * @param label    A string label identifying the item.
     * @param progress The download progress.
     * @param status   The status for this item.
     */
    public final void setItemProgressAndStatus(String label, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(label, progress, status);
        }
    }

    /**
     * Set the downloaded flag for an item.
     *
     * @param label      A string label identifying the item.
     * @param downloaded The new value of the flag.
     */
    public final void setItemDownloaded(String label, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(label, downloaded);
        }
    }

    /**
     * Test whether an item has been cached.
     *
     * @param label A string label identifying the item.
     * @return true if the item is cached.
     */
    public final boolean isCached(String label) {
        boolean retVal = false;
        if (currentMap != null) {
            retVal = currentMap.isCached(label);
        }
        return retVal;
    }

    /**
     * Get the path of an item's cached audio file.
     *
     * @param label A string label to look up.
     * @return The path, or "" if there is no current cache.
     */
    public final String getCachedFilePath(String label) {
        String retVal = "";
        if (currentMap != null) {
            retVal = currentMap.getCachedFilePath(label);
        }
        return retVal;
    }

    /// Get the cache item for a label.
    public final CacheItem getCacheItem(String label) {
        // CacheItem.empty() is returned instead of null when there is no current map, so callers
        // need no null check for that case.
        CacheItem cacheItem = CacheItem.empty();
        if (currentMap != null) {
            cacheItem = currentMap.getItem(label);
        }
        return cacheItem;
    }

    /**
     * Query for an existing key label in the current cache map.
     *
     * @param label The key label to query.
     * @return true if the current cache map has an item for the label.
     */
    public final boolean isItemAvailable(String label) {
        boolean retVal = false;
        if (currentMap != null) {
            retVal = currentMap.hasItem(label);
        }
        return retVal;
    }

    /**
     * Start loading a cache file, unless it is already being loaded.
     *
     * @param fileName The name of the file that the data is stored in.
     *                 Null or empty names are ignored.
     */
    final void loadFile(String fileName) {
        // A request for the file already in loadingFileName is dropped, so repeated LOAD_CACHE
        // actions start only one load. The loader receiver clears the name on LOADED for the
        // current file, on CANCELLED and on errors.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melrilia.anittaapps.apv.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                startService(intent);
                // The pending file is being loaded now, so the saver receiver must not start it
                // again later.
                if (fileName.equals(this.pendingFileName)) {
                    this.pendingFileName = "";
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 on. The id audio_cache must match the
        // channel id passed to the builder in getNotificationBuilder. Low importance, no lights,
        // no vibration, no badge and secret lock-screen visibility keep progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            String id = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A missing map or the shared EMPTY map is replaced with a fresh one. When currentMap's
        // initializer runs, cacheStatusListener is still null because it is declared later in the
        // class, so the listener is attached here.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentMap.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not register it twice. This filter covers all five downloader actions
        // that FileDownloaderReceiver handles.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.anittaapps.apv.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melrilia.anittaapps.apv.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melrilia.anittaapps.apv.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melrilia.anittaapps.apv.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melrilia.anittaapps.apv.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                // This is a local broadcast, so unregister in onDestroy(), not onUnbind()
                localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.anittaapps.apv.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melrilia.anittaapps.apv.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melrilia.anittaapps.apv.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // No save is treated as in flight when the service starts. The loader block below
                // does the same for loadingFileName.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.anittaapps.apv.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melrilia.anittaapps.apv.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melrilia.anittaapps.apv.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    // Unregister the receivers and save any unsaved changes.
    @Override
    public void onDestroy() {
        // Receivers are removed first, so results arriving during teardown are not applied to a
        // map that is about to be cleared.
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The final save reads currentMap and currentFileName, so it must run before they are
        // cleared below. Its SAVED reply finds no registered receiver, so lastSaveTime is not
        // updated.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
            currentMap = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions not listed here fall through every branch and are ignored.
        String action = intent.getAction();
        if (action.equals("com.melrilia.anittaapps.apv.AudioCache.action.START")) {
            // Nothing to do besides starting.
        } else if (action.equals("com.melrilia.anittaapps.apv.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // saveCache ignores the empty name.
            String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a status changed after the last
            // completed save. Without it, the save always starts, unless the same file is already
            // being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.melrilia.anittaapps.apv.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChangedSinceSave()) {
                saveCacheFile(fileName);
            }
        } else if (action.equals("com.melrilia.anittaapps.apv.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.melrilia.anittaapps.apv.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.melrilia.anittaapps.apv.AudioCache.action.DOWNLOAD")) {
            String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FROM_URI");
            downloadFile(fileName,
                    intent.getBooleanExtra("com.melrilia.anittaapps.apv.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.melrilia.anittaapps.apv.AudioCache.action.DELETE")) {
            String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FROM_URI");
            deleteFile(fileName);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    // Start saving a cache map, unless that file is already being saved.
    private void saveCache(String fileName, AudioCacheMap cacheMap) {
        // The map is registered under the name before the saver starts, so the registry holds it
        // by that name. ContextCompat starts the saver as a foreground service on Android 8.0 and
        // later, and as a plain service on earlier versions.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(fileName, cacheMap);
                    intent.putExtra("com.melrilia.anittaapps.apv.extra.FILENAME", fileName);
                    this.savingFileName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    // True if the map changed after the last completed save.
    private boolean hasChangedSinceSave() {
        // Example: a status change at 1000 ms after a save finished at 900 ms gives true. A save
        // that then finishes at 1200 ms makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCacheFile(String fileName) {
        saveCache(fileName, currentMap);
    }

    // Saves the cache if it changed since the last save.
    private void saveIfChanged() {
        // Called when the last foreground download ends and from onDestroy. It saves only if
        // something changed, and saveCache also skips the save if the same file is already being
        // saved.
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            saveCache(this.currentFileName, currentMap);
        }
    }

    /**
     * Built lazily with channel id audio_cache. Callers set the content text, and optionally the
     * progress, on this shared builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Declared before currentMap, because Java runs field initializers in source order and the
     * initializer below must receive a non-null listener. Deletions reported by the map become a
     * DELETED broadcast or an error naming the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String fileName, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Each status change in the current map sets lastChangeTime, which hasChangedSinceSave checks.
     * It then sends STATUS_CHANGE with the status name and the item, and only after that notifies
     * statusListener, if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.melrilia.anittaapps.apv.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melrilia.anittaapps.apv.extra.STATUS", status.name());
            intent.putExtra("com.melrilia.anittaapps.apv.extra.FILE", fileName);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Handles the saver's result for the file in savingFileName and ignores results for other
     * names. Every outcome clears savingFileName so the next save can start, then starts the load
     * of pendingFileName if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrilia.anittaapps.apv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only SAVED updates lastSaveTime. After CANCELLED or ERROR,
                    // hasChangedSinceSave stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.melrilia.anittaapps.apv.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.melrilia.anittaapps.apv.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saveIntent);

                    // Cleared so that a later saveCache for any name, this one included, is no
                    // longer skipped.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.melrilia.anittaapps.apv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.melrilia.anittaapps.apv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED broadcast is either a merge source flagged MERGE_AND_DELETE
     * or the finished load of the current file; loads of any other file are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.melrilia.anittaapps.apv.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (fileName != null && fileName.length() > 0) {
                            // The current file is never merged into itself. Without success, no
                            // LOADED broadcast is sent.
                            if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                                // The loaded map is looked up by its file name. If none is
                                // registered, nothing is merged or deleted and no broadcast is
                                // sent.
                                AudioCacheMap cacheMap = getCacheMap(fileName);
                                if (cacheMap != null) {
                                    if (cacheMap != null) {
                                        cacheMap.mapListener = mapListener;
                                        cacheMap.statusListener = cacheStatusListener;
                                        // The current entries are merged into the loaded map,
                                        // which then becomes current and is registered under the
                                        // current file name. Later saves therefore write the
                                        // merged result under that name, not under the source
                                        // name.
                                        if (cacheMap != currentMap && currentMap != null) {
                                            cacheMap.merge(currentMap);
                                        }
                                        currentMap = cacheMap;
                                        registerCacheMap(AudioCacheService.this.currentFileName, currentMap);
                                    }
                                    // Remove loaded file
                                    File cacheFile = getFileStreamPath(fileName);
                                    // The source lives in the app's private files directory, as
                                    // resolved by getFileStreamPath. The result of deleting it is
                                    // ignored.
                                    final String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onComplete(boolean result) {
                                            }
                                        }).execute(path);
                                    }
                                    // The mark makes mergeCacheFile skip this file from now on,
                                    // and the registry entry under the source name is dropped.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (cachesByName != null) {
                                            cachesByName.remove(fileName);
                                        }
                                    }
                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // Setting lastChangeTime makes the merged map count as unsaved.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load applies only while its file is still current. A load that
                        // finishes after another file was selected is ignored here.
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            // Looks the file's map up again. If the loader registered a different
                            // map under the name, the current map is merged into it, so entries
                            // added while the load ran are kept.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                                AudioCacheService.this.pendingFileName = "";
                            }
                            // The loaded content counts as a change, so the next saveIfChanged
                            // writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrilia.anittaapps.apv.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked, so later mergeCacheFile calls skip
                // it. No error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrilia.anittaapps.apv.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently and is not marked, so a later
                // mergeCacheFile may try that file again.
                if (mergeAndDelete) {
                    // Do nothing
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater replies to DOWNLOADED results that FileDownloaderReceiver passed
     * on for cache files other than the current one. SAVED fires the autoplay intent if asked and
     * announces the download. All three outcomes remove a pending key and give back its share of
     * foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrilia.anittaapps.apv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only keys still pending lower the count, so an update for a URI already
                    // settled by FileDownloaderReceiver does not lower it twice. Example: with two
                    // downloads started the count is 2; this result makes it 1 and the
                    // notification stays.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        // At zero the map is saved if changed and the notification is removed. The
                        // clamp stops the count from going negative.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still announced but leaves the count alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.melrilia.anittaapps.apv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.melrilia.anittaapps.apv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrentFile tells whether the download was started for
     * the current cache file. Results for other files still apply when the current map has an item
     * for the URI, and DOWNLOADED results for other files are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.AUDIO_CACHE_FILENAME");
            // Downloads started before a switch to another cache file carry the old name, so they
            // fail this test.
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            // The action checks below are separate if statements, but an intent has one action, so
            // at most one of them runs.
            if ("com.melrilia.anittaapps.apv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fileName)) {
                        String currentExtPath = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.TO_PATH");
                        currentMap.setStatus(fileName, CacheItem.Status.DOWNLOADING);
                        // Marks the URI pending. The set ignores a URI that downloadFile has
                        // already added.
                        addPendingDownload(fileName);

                        Intent dlIntent = new Intent();
                        dlIntent.setAction("com.melrilia.anittaapps.apv.AudioCache.broadcast.DOWNLOADING");
                        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", fileName);
                        dlIntent.putExtra("com.melrilia.anittaapps.apv.extra.TO_PATH", currentExtPath);
                        localBroadcastManager.sendBroadcast(dlIntent);
                    }
                }
            }
            if ("com.melrilia.anittaapps.apv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fileName)) {
                        String currentExtPath = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.TO_PATH");
                        currentMap.setDownloaded(fileName, true);
                        currentMap.setStatus(fileName, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the URI is removed from the pending set, since after the
                        // removal isPending would be false.
                        boolean shouldDecrement = isCurrentFile || isPending(fileName);

                        // The URI leaves the pending set whether or not it counted, so a later
                        // request to download it again is not blocked.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileName, currentExtPath);
                        if (shouldDecrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above applied. The updater's reply arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        // Let the updater mark the item as downloaded in the cache file it belongs to.
                        String currentExtPath = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.TO_PATH");
                        // The cache name, the URI and the path must all be non-empty, or no update
                        // is started.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fileName != null && !fileName.isEmpty() && currentExtPath != null && !currentExtPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.melrilia.anittaapps.apv.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, AUTOPLAY and its intent included, are
                                // copied first. The cache name, KEY and PATH are then set over
                                // them.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.melrilia.anittaapps.apv.extra.KEY", fileName);
                            updateIntent.putExtra("com.melrilia.anittaapps.apv.extra.PATH", currentExtPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.melrilia.anittaapps.apv.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fileName)) {
                        long progressBytes = intent.getLongExtra("com.melrilia.anittaapps.apv.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.melrilia.anittaapps.apv.extra.TOTAL_BYTES", 0);
                        String currentExtPath = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.TO_PATH");
                        // The notification shows only the last path element, for example
                        // track.mp3.
                        String shortPath = currentExtPath != null ? fileNameFromPath(currentExtPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the id used by startForeground, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.melrilia.anittaapps.apv.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fileName)) {
                        // The status becomes CANCELLED for any matching item. The pending entry
                        // and the count are settled only for the current file's downloads or for
                        // pending URIs.
                        currentMap.setStatus(fileName, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(fileName)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileName);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.melrilia.anittaapps.apv.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fileName)) {
                        currentMap.setStatus(fileName, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the URI as FILE. Otherwise the
                        // generic error, with an empty FILE, is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melrilia.anittaapps.apv.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melrilia.anittaapps.apv.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.melrilia.anittaapps.apv.extra.FILE", fileName);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fileName)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileName);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


}
