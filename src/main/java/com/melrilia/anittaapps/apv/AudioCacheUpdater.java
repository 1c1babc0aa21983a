package com.melrilia.anittaapps.apv;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded file in a cache file other than the service's current one, and saves that
 * file.
 * <p>
 * ACTION_SET_DOWNLOADED names the cache file in EXTRA_AUDIO_CACHE_FILENAME, the URI in EXTRA_KEY
 * and the downloaded file in EXTRA_PATH. The map registered under the file name is updated if
 * there is one; otherwise the file is read (or a new map started if it does not exist). The item
 * is then marked downloaded, with the path and status DOWNLOADED, and the map is written to the
 * file. The result is BROADCAST_SAVED (with EXTRA_KEY, EXTRA_PATH, and EXTRA_AUTOPLAY and
 * EXTRA_AUTOPLAY_INTENT from the request) or BROADCAST_ERROR (with EXTRA_KEY). The service is
 * started with startForegroundService, so it goes to the foreground for each request.
 * </p>
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.melrilia.anittaapps.apv.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.melrilia.anittaapps.apv.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.melrilia.anittaapps.apv.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melrilia.anittaapps.apv.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.melrilia.anittaapps.apv.extra.KEY";
    private static final String EXTRA_PATH = "com.melrilia.anittaapps.apv.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.melrilia.anittaapps.apv.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readCacheFile(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, fileName, map);
                saved = true;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        if (saved) {
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
