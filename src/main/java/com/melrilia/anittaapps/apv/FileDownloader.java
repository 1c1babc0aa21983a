package com.melrilia.anittaapps.apv;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one request at a time.
 * <p>
 * A download request is an intent without action: EXTRA_FROM_URI (the URL), EXTRA_TO_PATH (the
 * file to write), EXTRA_ACCEPT_HEADER (sent as the Accept header), EXTRA_UNACCEPTABLE_MIME_TYPES
 * (response types that end the download with an error, e.g. "text/html"), EXTRA_OVERWRITE
 * (download even if the file exists), EXTRA_TIMESTAMP (request time), and EXTRA_AUTOPLAY,
 * EXTRA_AUTOPLAY_INTENT and EXTRA_AUDIO_CACHE_FILENAME, which are handed back in the results.
 * </p>
 * <p>
 * The download is written next to the file and moved into its place once complete, so a file at
 * TO_PATH is always whole. Without EXTRA_OVERWRITE an existing file counts as downloaded.
 * </p>
 * <p>
 * ACTION_CANCEL (EXTRA_FROM_URI, EXTRA_TIMESTAMP) cancels the downloads of that URI requested up
 * to its timestamp, the running one included: it is handled in onStartCommand, on the main
 * thread, before the queued requests run.
 * </p>
 * <p>
 * Local broadcasts, each with EXTRA_FROM_URI and EXTRA_AUDIO_CACHE_FILENAME: BROADCAST_DOWNLOADING
 * (+ EXTRA_TO_PATH) when a download starts; BROADCAST_PROGRESS (+ EXTRA_PROGRESS_BYTES,
 * EXTRA_TOTAL_BYTES, 0 if unknown, and EXTRA_TO_PATH) while it runs; then one of
 * BROADCAST_DOWNLOADED (+ EXTRA_TO_PATH, EXTRA_AUTOPLAY, EXTRA_AUTOPLAY_INTENT),
 * BROADCAST_CANCELLED, or BROADCAST_ERROR (+ EXTRA_ERROR_MESSAGE).
 * </p>
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.melrilia.anittaapps.apv.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.melrilia.anittaapps.apv.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.melrilia.anittaapps.apv.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.melrilia.anittaapps.apv.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.melrilia.anittaapps.apv.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.melrilia.anittaapps.apv.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.melrilia.anittaapps.apv.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.melrilia.anittaapps.apv.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.melrilia.anittaapps.apv.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melrilia.anittaapps.apv.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.melrilia.anittaapps.apv.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.melrilia.anittaapps.apv.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY = "com.melrilia.anittaapps.apv.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melrilia.anittaapps.apv.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PROGRESS_BYTES = "com.melrilia.anittaapps.apv.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.melrilia.anittaapps.apv.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.melrilia.anittaapps.apv.extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * PROGRESS broadcasts are sent at most this often.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Cancel timestamp per URI. Put by onStartCommand on the main thread, read by the worker, and
     * removed when the cancel request itself reaches the worker, after every request queued
     * before it.
     */
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the download that
     * is running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Without a timestamp every request of the URI queued so far is cancelled.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri == null || uri.length() == 0) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The requests it was meant for have all been handled by now.
            cancelTimes.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(uri, timestamp)) {
            broadcastManager.sendBroadcast(resultIntent(BROADCAST_CANCELLED, uri, cacheFileName));
            return;
        }
        if (toPath == null || toPath.length() == 0) {
            Intent error = resultIntent(BROADCAST_ERROR, uri, cacheFileName);
            error.putExtra(EXTRA_ERROR_MESSAGE, "No file to download " + uri + " to");
            broadcastManager.sendBroadcast(error);
            return;
        }

        Intent downloading = resultIntent(BROADCAST_DOWNLOADING, uri, cacheFileName);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloading);

        File target = new File(toPath);
        boolean complete;
        try {
            complete = (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false))
                    || download(intent, uri, target, cacheFileName, timestamp);
        } catch (IOException e) {
            e.printStackTrace();
            Intent error = resultIntent(BROADCAST_ERROR, uri, cacheFileName);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(error);
            return;
        }
        if (complete) {
            Intent downloaded = resultIntent(BROADCAST_DOWNLOADED, uri, cacheFileName);
            downloaded.putExtra(EXTRA_TO_PATH, toPath);
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            broadcastManager.sendBroadcast(downloaded);
        } else {
            broadcastManager.sendBroadcast(resultIntent(BROADCAST_CANCELLED, uri, cacheFileName));
        }
    }

    // True if a cancel of the URI came at or after the request's timestamp.
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    // A result broadcast with the extras they all carry; the caller adds its own and sends it.
    private Intent resultIntent(String action, String uri, String cacheFileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        return intent;
    }

    /**
     * Downloads the URI into the target file.
     *
     * @return True if the file is complete, false if the download was cancelled.
     * @throws IOException On a failed connection, a response that is not 2xx or has an
     *                     unacceptable type, a short body, or a file that cannot be written.
     */
    private boolean download(Intent intent, String uri, File target, String cacheFileName, long timestamp)
            throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            if (type != null) {
                // "text/html; charset=UTF-8" is compared as "text/html".
                int semicolon = type.indexOf(';');
                type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null) {
                    for (String refused : unacceptable) {
                        if (refused != null && type.equalsIgnoreCase(refused.trim())) {
                            throw new IOException("Unacceptable content type " + type + " for " + uri);
                        }
                    }
                }
            }
            long total = -1;
            try {
                String length = connection.getHeaderField("Content-Length");
                if (length != null) {
                    total = Long.parseLong(length.trim());
                }
            } catch (NumberFormatException e) {
                total = -1;
            }

            File part = new File(target.getPath() + ".part");
            InputStream in = null;
            OutputStream out = null;
            boolean complete = false;
            try {
                in = connection.getInputStream();
                out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(uri, timestamp)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = resultIntent(BROADCAST_PROGRESS, uri, cacheFileName);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total > 0 ? total : 0L);
                        progress.putExtra(EXTRA_TO_PATH, target.getPath());
                        broadcastManager.sendBroadcast(progress);
                    }
                }
                out.close();
                out = null;
                if (total >= 0 && done != total) {
                    throw new IOException("Download of " + uri + " ended after " + done + " of " + total + " bytes");
                }
                if (target.exists() && !target.delete()) {
                    throw new IOException("Unable to replace " + target);
                }
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to move the download to " + target);
                }
                complete = true;
                return true;
            } finally {
                close(in);
                close(out);
                if (!complete) {
                    part.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }
}
