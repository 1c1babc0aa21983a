package com.melrilia.anittaapps.apv;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the {@link AudioCacheMap} registered under a file name to that file in the app's files
 * directory.
 * <p>
 * The request is an intent without action that names the file in EXTRA_FILENAME; the map is
 * {@link AudioCacheService#getCacheMap}(file name). The result is BROADCAST_SAVED or
 * BROADCAST_ERROR, a local broadcast with EXTRA_FILENAME. The service is started with
 * startForegroundService, so it goes to the foreground for each request.
 * </p>
 * <p>
 * The file holds the JSON array written by {@link AudioCacheMap#toJson()}, in UTF-8.
 * </p>
 *
 * @see AudioCacheLoader
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.melrilia.anittaapps.apv.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.melrilia.anittaapps.apv.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.melrilia.anittaapps.apv.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes a map to a file of the app's files directory. The map is written to a temporary file
     * first, which then replaces the file, so a failed save leaves the old file as it was.
     * Synchronized, because the saver and {@link AudioCacheUpdater} may write the same file.
     *
     * @param context  The context whose files directory holds the file.
     * @param fileName The name of the file.
     * @param map      The map to write.
     * @throws IOException   If the file cannot be written.
     * @throws JSONException If the map cannot be turned into JSON.
     */
    static synchronized void writeCacheFile(Context context, String fileName, AudioCacheMap map)
            throws IOException, JSONException {
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * Puts a service that was started with startForegroundService into the foreground, as
     * Android 8.0 and later require, with a notification on the "audio_cache" channel that
     * {@link AudioCacheService} creates.
     */
    static void goForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_download_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(R.drawable.stat_sys_download)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setOnlyAlertOnce(true)
                            .setShowWhen(false)
                            .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the main thread, before the request is queued, so it happens for every request.
        goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                writeCacheFile(this, fileName, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
}
