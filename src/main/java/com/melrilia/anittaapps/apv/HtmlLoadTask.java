package com.melrilia.anittaapps.apv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, 7.html, whose body
 * is one line: current listeners, status, peak listeners, max listeners, unique listeners,
 * bitrate, song title.
 */
public class HtmlLoadTask extends LoadTask<String, StreamMetadata> {

    public interface ItemListener {
        void onItemLoaded(StreamMetadata result);

        void onItemError(String url, int code);
    }

    /** The server could not be reached or gave no page. */
    public static final int ERROR_CONNECTION = -1;
    /** The page is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final ItemListener listener;
    private String url;
    private int errorCode;

    public HtmlLoadTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = read(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result != null) {
            listener.onItemLoaded(result);
        } else {
            listener.onItemError(url, errorCode);
        }
    }

    private static String read(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // SHOUTcast servers answer a browser with the page and anything else with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0 && data.size() < 16384) {
                data.write(buffer, 0, count);
            }
            return data.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The metadata on the page's status line, or null when it has none.
     */
    static StreamMetadata parse(String page) {
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
