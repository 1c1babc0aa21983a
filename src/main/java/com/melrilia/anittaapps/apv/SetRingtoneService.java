package com.melrilia.anittaapps.apv;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets a playlist track as the device's ringtone, notification sound or alarm sound.
 *
 * The track (an asset of the app or a remote file) is copied to the shared media storage,
 * added to the MediaStore as a sound of the requested type and made the default sound of that
 * type. The outcome is sent as a local broadcast: BROADCAST_RINGTONE_SET when the sound is set,
 * BROADCAST_ERROR when it is not. Both carry the default category and no extras.
 *
 * Setting the default needs the WRITE_SETTINGS permission, and below Android 10 writing to the
 * public directory needs WRITE_EXTERNAL_STORAGE; the screens ask for both before starting this
 * service.
 */
public class SetRingtoneService extends IntentService {

    /** The {@link AudioItem} to set. Live streams are refused. */
    public final static String EXTRA_AUDIO_ITEM = "com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder; asset addresses are relative to it. "" or absent for the root. */
    public final static String EXTRA_AUDIO_FOLDER = "com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other value, or none,
     * ends in an error broadcast.
     */
    public final static String EXTRA_RINGTONE_TYPE = "com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_TYPE";

    public final static String BROADCAST_RINGTONE_SET = "com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET";
    public final static String BROADCAST_ERROR = "com.melrilia.anittaapps.apv.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Copies the track, registers it and sets it as the default sound, then broadcasts the result.
     * Exactly one broadcast is sent per intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = null;
        String folder = null;
        int type = 0;
        if (intent != null) {
            item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        }

        // A live stream has no end, so there is no file to copy.
        if (item == null || TextUtils.isEmpty(item.uri) || item.source == null || item.source.isLive()) {
            Log.w(TAG, "No track that can be set as a sound");
            broadcast(BROADCAST_ERROR);
            return;
        }
        String directory = getDirectory(type);
        if (directory == null) {
            Log.w(TAG, "Invalid sound type: " + type);
            broadcast(BROADCAST_ERROR);
            return;
        }
        String fileName = getFileName(item);
        if (fileName == null) {
            Log.w(TAG, "No file name in " + item.uri);
            broadcast(BROADCAST_ERROR);
            return;
        }

        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            soundUri = saveToMediaStore(item, folder, type, directory, fileName);
        } else {
            soundUri = saveToPublicDirectory(item, folder, type, directory, fileName);
        }
        if (soundUri == null) {
            broadcast(BROADCAST_ERROR);
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (SecurityException e) {
            // WRITE_SETTINGS was not granted or was taken back. The copy is removed so that
            // nothing is left from a sound that was not set.
            Log.w(TAG, "Unable to set the default sound", e);
            getContentResolver().delete(soundUri, null, null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                new File(Environment.getExternalStoragePublicDirectory(directory), fileName).delete();
            }
            broadcast(BROADCAST_ERROR);
            return;
        }

        broadcast(BROADCAST_RINGTONE_SET);
    }

    /**
     * Android 10 and later: inserts a pending row with the type's RELATIVE_PATH into the primary
     * external audio collection, writes the track through the row's output stream, then clears
     * IS_PENDING so the sound becomes visible.
     *
     * @return The row's URI, or null when the insert or the copy failed. A failed copy deletes
     *         the row, and with it the half-written file.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri saveToMediaStore(AudioItem item, String folder, int type, String directory, String fileName) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = getSoundValues(item, type, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri;
        try {
            uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        } catch (RuntimeException e) {
            // The provider refuses values it cannot store (for example a type that is not audio)
            // with an exception rather than a null URI.
            Log.w(TAG, "Unable to add " + fileName + " to the MediaStore", e);
            return null;
        }
        if (uri == null) {
            Log.w(TAG, "Unable to add " + fileName + " to the MediaStore");
            return null;
        }

        try {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new FileNotFoundException("No output stream for " + uri);
                }
                copyTrack(item, folder, out);
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to copy " + item.uri, e);
            resolver.delete(uri, null, null);
            return null;
        }

        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
        return uri;
    }

    /**
     * Before Android 10: copies the track into the type's public directory and inserts a row that
     * points at the file through DATA.
     *
     * @return The row's URI, or null when the copy or the insert failed. Either failure deletes
     *         the file.
     */
    private Uri saveToPublicDirectory(AudioItem item, String folder, int type, String directory, String fileName) {
        ContentResolver resolver = getContentResolver();
        File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(directoryFile, fileName);
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // A row left from setting the same track before is removed first; the provider does not
        // merge rows with the same DATA, so the sound would be listed twice. Done before the copy
        // because deleting the row also deletes its file.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });

        try {
            if (!directoryFile.isDirectory() && !directoryFile.mkdirs()) {
                throw new IOException("Unable to create " + directoryFile);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                copyTrack(item, folder, out);
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to copy " + item.uri, e);
            file.delete();
            return null;
        }

        ContentValues values = getSoundValues(item, type, fileName);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri;
        try {
            uri = resolver.insert(collection, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to add " + file + " to the MediaStore", e);
            uri = null;
        }
        if (uri == null) {
            Log.w(TAG, "Unable to add " + file + " to the MediaStore");
            file.delete();
        }
        return uri;
    }

    /**
     * The columns both storage paths share: the name, the title (the item's, or the file name
     * without its extension when the item has none), the MIME type when the extension gives one,
     * and the IS_ flag of the requested type set with the other two cleared.
     */
    private static ContentValues getSoundValues(AudioItem item, int type, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        String title = item.title;
        if (TextUtils.isEmpty(title)) {
            int dot = fileName.lastIndexOf('.');
            title = dot > 0 ? fileName.substring(0, dot) : fileName;
        }
        values.put(MediaStore.MediaColumns.TITLE, title);

        String mimeType = getMimeType(fileName);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }

        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }

    /**
     * The shared directory for a sound type: Ringtones, Notifications or Alarms. Null for any
     * other type.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;

            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return null;
        }
    }

    /**
     * The last segment of the track's address: "music/a.mp3" gives "a.mp3", and
     * "http://host/b%20c.ogg?x=1" gives "b c.ogg". Null when the address ends in "/".
     */
    private static String getFileName(AudioItem item) {
        String path = item.isAsset() ? item.uri : Uri.parse(item.uri).getPath();
        if (path == null) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : null;
    }

    /**
     * The MIME type Android's MimeTypeMap gives the file name's extension, ignoring case:
     * audio/mpeg for mp3, audio/ogg for ogg, audio/x-wav for wav. Null when there is no
     * extension or the map does not know it.
     *
     * The map is used rather than a table of our own because MediaProvider checks MIME_TYPE
     * against the same map, and Robolectric's fake MediaStore refuses a type the map cannot turn
     * back into an extension, such as audio/wav.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Writes the whole track into out: an asset opened at folder + "/" + uri (just uri when the
     * folder is empty), or a remote file downloaded over HTTP. out is left open.
     *
     * @throws IOException On a missing asset, an address that is not HTTP, a response that is
     *                     not 2xx, or a failed read or write.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            try (InputStream in = getAssets().open(path)) {
                copy(in, out);
            }
        } else {
            URLConnection urlConnection = new URL(item.uri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP address: " + item.uri);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                try (InputStream in = connection.getInputStream()) {
                    copy(in, out);
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    private void broadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
