package com.melrilia.anittaapps.apv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link CacheItem}s of one cache file, keyed by audio URI.
 * <p>
 * Items are kept in the order they were added. The setters add an item for a URI that has none.
 * When that takes the map over its capacity, the oldest items that are not queued or downloading
 * are dropped; the downloaded file of each dropped item is deleted and reported to the
 * {@link MapListener}.
 * </p>
 * <p>
 * The map is used from the main thread, from the screens' background tasks and from the loader,
 * saver and updater services, so every access to the items is synchronized on the map. The
 * listeners are called outside the lock.
 * </p>
 *
 * @see AudioCacheService
 */
public class AudioCacheMap {

    /**
     * Stands for "no map". It is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told about every status set through {@link #setStatus} or {@link #setProgressAndStatus}.
     */
    public volatile StatusListener statusListener;

    /**
     * Told about every file the map deletes itself.
     */
    public volatile MapListener mapListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Receives the files an {@link AudioCacheMap} deletes when it drops items.
     */
    public interface MapListener {
        /**
         * @param fileName The URI of the dropped item.
         * @param path     The path of its file.
         * @param result   True if the file is gone.
         */
        void onFileDeleted(String fileName, String path, boolean result);
    }

    /**
     * @param capacity The number of items above which old items are dropped.
     * @param listener Told about the files deleted; may be null.
     */
    public AudioCacheMap(int capacity, MapListener listener) {
        this.capacity = capacity;
        this.mapListener = listener;
    }

    /**
     * Returns the base directory of the cache files.
     */
    public String getCachePath() {
        return CacheSettings.getCachePath();
    }

    /**
     * Returns the path a download of a URI is to be written to: a file in the cache directory
     * named after the URI, which no other item of the map uses. The same URI gets the same path
     * again.
     *
     * @param uri The URI to download.
     * @return The absolute path.
     */
    public String newFilePath(String uri) {
        String name = Integer.toHexString(uri != null ? uri.hashCode() : 0) + "_" + lastSegment(uri);
        File dir = new File(getCachePath());
        synchronized (this) {
            String path = new File(dir, name).getPath();
            for (int n = 1; isPathOfOtherItem(uri, path); n++) {
                path = new File(dir, n + "_" + name).getPath();
            }
            return path;
        }
    }

    /**
     * Sets the file path of an item.
     */
    public void setFilePath(String uri, String path) {
        if (isKey(uri)) {
            synchronized (this) {
                obtain(uri).path = path != null ? path : "";
            }
            trim(uri);
        }
    }

    /**
     * Returns the file path stored for an item, or "" if there is none.
     */
    public synchronized String getItemPath(String label) {
        CacheItem item = label != null ? items.get(label) : null;
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * Returns the absolute path of a cached file.
     *
     * @param key The URI of an item, whose path is then taken, or a path itself (as in
     *            {@link CacheItem#path}). A relative path is taken in the cache directory.
     * @return The path, or "" for an item without a path or an empty key.
     */
    public String getCachedFilePath(String key) {
        if (!isKey(key)) {
            return "";
        }
        String path;
        synchronized (this) {
            CacheItem item = items.get(key);
            path = item != null ? item.path : key;
        }
        return resolve(path);
    }

    /**
     * Sets the status of an item and tells the {@link #statusListener}.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        if (isKey(uri) && status != null) {
            synchronized (this) {
                obtain(uri).status = status;
            }
            trim(uri);
            notifyStatus(uri, status);
        }
    }

    /**
     * Returns the status of an item, or NONE if there is no item for the URI.
     */
    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Sets whether the file of an item has been downloaded.
     */
    public void setDownloaded(String uri, boolean downloaded) {
        if (isKey(uri)) {
            synchronized (this) {
                obtain(uri).downloaded = downloaded;
            }
            trim(uri);
        }
    }

    /**
     * Sets the progress of an item.
     */
    public void setProgress(String uri, int progress) {
        if (isKey(uri)) {
            synchronized (this) {
                obtain(uri).progress = progress;
            }
            trim(uri);
        }
    }

    /**
     * Sets the progress and the status of an item and tells the {@link #statusListener}.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (isKey(uri) && status != null) {
            synchronized (this) {
                CacheItem item = obtain(uri);
                item.progress = progress;
                item.status = status;
            }
            trim(uri);
            notifyStatus(uri, status);
        }
    }

    /**
     * Returns true if there is an item for the URI and its file has been downloaded.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.downloaded;
    }

    /**
     * Returns true if there is an item for the URI.
     */
    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * Returns a copy of the item for a URI, or {@link CacheItem#empty()} if there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Copies the items of another map into this one. Where both maps have an item for a URI, the
     * other map's item replaces this one's.
     *
     * @param other The map to copy from.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copied out first, so that the two maps are never locked at the same time.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
        trim(null);
    }

    /**
     * Returns the items as a JSON array of objects with the members "uri", "status" (the name of
     * the status), "progress", "downloaded" and "path", oldest first.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            object.put("downloaded", item.downloaded);
            object.put("path", item.path != null ? item.path : "");
            array.put(object);
        }
        return array;
    }

    /**
     * Builds a map from the array written by {@link #toJson()}. A status name that is not known
     * reads as NONE.
     *
     * @param array    The items.
     * @param capacity The capacity of the new map.
     * @return The new map, without listeners.
     */
    static AudioCacheMap fromJson(JSONArray array, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(object.optString("status"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            item.progress = object.optInt("progress");
            item.downloaded = object.optBoolean("downloaded");
            item.path = object.optString("path", "");
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    private static boolean isKey(String uri) {
        return uri != null && uri.length() > 0;
    }

    // Returns the item for a URI, adding a new one at the end if there is none. Call with the lock.
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    // True if an item of another URI uses the path. Call with the lock.
    private boolean isPathOfOtherItem(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(resolve(entry.getValue().path))) {
                return true;
            }
        }
        return false;
    }

    private String resolve(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(getCachePath(), path);
        }
        return file.getPath();
    }

    // Part of a URI after its last '/', without query or fragment, reduced to characters that are
    // safe in a file name. The end is kept when it is cut, so the extension stays.
    private static String lastSegment(String uri) {
        String name = uri != null ? uri : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return name.length() > 0 ? name : "audio";
    }

    // Drops the oldest items that are not queued or downloading while the map is over capacity,
    // never the item just set (keep), then deletes the downloaded files of the dropped items.
    private void trim(String keep) {
        List<String> uris = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                CacheItem item = entry.getValue();
                if (!entry.getKey().equals(keep)
                        && item.status != CacheItem.Status.QUEUED
                        && item.status != CacheItem.Status.DOWNLOADING) {
                    iterator.remove();
                    String path = resolve(item.path);
                    if (item.downloaded && path.length() > 0) {
                        uris.add(entry.getKey());
                        paths.add(path);
                    }
                }
            }
        }
        for (int i = 0; i < uris.size(); i++) {
            File file = new File(paths.get(i));
            boolean result = file.delete() || !file.exists();
            MapListener listener = mapListener;
            if (listener != null) {
                listener.onFileDeleted(uris.get(i), paths.get(i), result);
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }
}
