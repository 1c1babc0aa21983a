package com.melrilia.anittaapps.apv;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file of the app's files directory into a new {@link AudioCacheMap} and registers
 * the map under the file's name with {@link AudioCacheService#registerCacheMap}.
 * <p>
 * The request is an intent without action that names the file in EXTRA_FILENAME and may set
 * EXTRA_MERGE_AND_DELETE. The result is one of the BROADCAST_ local broadcasts, each with both
 * extras of the request; the map is registered before BROADCAST_LOADED is sent.
 * </p>
 *
 * @see AudioCacheSaver
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.melrilia.anittaapps.apv.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.melrilia.anittaapps.apv.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.melrilia.anittaapps.apv.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file written by {@link AudioCacheSaver#writeCacheFile}.
     *
     * @param context  The context whose files directory holds the file.
     * @param fileName The name of the file.
     * @return A new map of {@link AudioCacheService#defaultCacheSize()}, without listeners.
     * @throws FileNotFoundException If there is no such file.
     * @throws IOException           If the file cannot be read.
     * @throws JSONException         If the file does not hold a cache map.
     */
    static AudioCacheMap readCacheFile(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")),
                    AudioCacheService.defaultCacheSize());
        } finally {
            in.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        if (fileName == null || fileName.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = readCacheFile(this, fileName);
                // Registered first: the service takes the map with getCacheMap when LOADED arrives.
                AudioCacheService.registerCacheMap(fileName, map);
                result = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }
}
