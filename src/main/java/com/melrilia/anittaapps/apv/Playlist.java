package com.melrilia.anittaapps.apv;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, a play order for shuffling, and the repeat and
 * shuffle modes that decide where the cursor goes next.
 * <p>
 * A playlist comes from a screen's four resource arrays (files, titles, descriptions, track
 * types). An entry of type "playlist" names a remote M3U file; such a list is expandable: the
 * {@link PlaylistExpander} reads the file and puts its tracks in the entry's place, and the
 * {@link PlaylistLoader} keeps the result in a JSON file in the app's storage.
 * </p>
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** The track type of an entry that names a remote M3U playlist. */
    static final String TYPE_PLAYLIST = "playlist";

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * How the entries that name playlists are expanded: by the manager, in the background.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: the user asked for it, or the track before ended.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public String id;
    public String title;
    /** The asset folder the asset tracks' addresses are relative to; "" for the assets' root. */
    public String folder = "";
    /** Class name of the screen the playlist belongs to. */
    public String ownerName;
    public String imageUrl;
    public String description;
    public String category;
    public String author;
    public String notes;
    public int fileListID;
    public int titleListID;
    public int descriptionListID;
    public int trackTypeListID;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: positions of the items, shuffled in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    /**
     * Adds the tracks and notes the resource arrays they were made from.
     */
    private void fill(List<AudioItem> tracks, int fileListID, int titleListID,
                      int descriptionListID, int trackTypeListID) {
        for (AudioItem track : tracks) {
            add(track);
        }
        this.fileListID = fileListID;
        this.titleListID = titleListID;
        this.descriptionListID = descriptionListID;
        this.trackTypeListID = trackTypeListID;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track of the play order. A track that ended is played again
     * in ONE_TRACK mode; past the last track the cursor wraps in ALL_TRACKS mode and when the
     * user asks, and otherwise stays, and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = playOrder().get(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        int next = playOrder.indexOf(currentIndex) + 1;
        if (next >= playOrder.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = playOrder.get(next);
        return true;
    }

    /**
     * Moves the cursor to the track before in the play order, wrapping at the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> playOrder = playOrder();
        int previous = currentIndex == -1 ? 0 : playOrder.indexOf(currentIndex) - 1;
        if (previous < 0) {
            previous = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(previous);
    }

    /**
     * Gives the tracks a new random play order.
     */
    public void shuffle() {
        Collections.shuffle(order, new Random());
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequence = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Whether both stand for the same playlist (the same id), whichever copy each is.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Whether both are the very same copy.
     */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /**
     * Whether both hold the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size() || !other.order.equals(order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Whether a list made from these arrays has entries that name playlists, so that it has to
     * be expanded before it can be shown.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Makes a playlist at once from a screen's resource arrays.
     */
    public static class Builder {
        public String name;
        public String ownerName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private int fileListID;
        private int titleListID;
        private int descriptionListID;
        private int trackTypeListID;

        public Builder(Context context) {
            title = context instanceof android.app.Activity
                ? String.valueOf(((android.app.Activity) context).getTitle())
                : null;
        }

        public Builder withTracks(Context context, int filesResId, int titlesResId,
                                  int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(at(types, i));
                if (source != null) {
                    tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                }
            }
            fileListID = filesResId;
            titleListID = titlesResId;
            descriptionListID = descriptionsResId;
            trackTypeListID = trackTypesResId;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(name, title);
            playlist.ownerName = ownerName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.fill(tracks, fileListID, titleListID, descriptionListID, trackTypeListID);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a list's entries in the background: an entry of type "playlist" is replaced by
     * the tracks of the M3U file it names (a track of unknown length, #EXTINF:-1, is a live
     * stream), the others are taken as they are.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        public String description;
        public String category;
        public String author;
        public String notes;
        public String imageUrl;
        public String ownerName;
        public int fileListID;
        public int titleListID;
        public int descriptionListID;
        public int trackTypeListID;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (state != PlaylistLoader.LoadState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++) {
                    String type = at(trackTypes, i);
                    if (TYPE_PLAYLIST.equals(type)) {
                        readM3u(files[i], at(descriptions, i));
                    } else {
                        AudioItem.Source source = AudioItem.Source.fromType(type);
                        if (source != null) {
                            tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                        }
                    }
                }
                if (state == PlaylistLoader.LoadState.RUNNING) {
                    state = PlaylistLoader.LoadState.FINISHED;
                }
            } catch (IOException e) {
                Log.w(TAG, "Unable to expand " + id, e);
                if (state == PlaylistLoader.LoadState.RUNNING) {
                    state = PlaylistLoader.LoadState.FAILED;
                }
            }
            return this;
        }

        private void readM3u(String address, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String trackTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && state == PlaylistLoader.LoadState.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = line.substring(8, comma == -1 ? line.length() : comma).trim();
                        live = length.startsWith("-");
                        trackTitle = comma == -1 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(new URL(address), line).toString();
                        tracks.add(new AudioItem(uri, trackTitle != null ? trackTitle : line,
                            description, live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
                        trackTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The expanded playlist, or null when expanding failed or was cancelled.
         */
        public Playlist build() {
            if (state != PlaylistLoader.LoadState.FINISHED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.notes = notes;
            playlist.imageUrl = imageUrl;
            playlist.ownerName = ownerName;
            playlist.fill(tracks, fileListID, titleListID, descriptionListID, trackTypeListID);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's storage, with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        /**
         * The states of a background job on a playlist; CANCELLED may be set from another
         * thread.
         */
        public enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file loaded was saved, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A file that holds no
         * playlist is no error: the loader ends FAILED (hasFailed()).
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    data.write(buffer, 0, count);
                }
                json = new JSONObject(data.toString("UTF-8"));
                lastModified = json.getLong("lastModified");
            } catch (JSONException e) {
                json = null;
                state = LoadState.FAILED;
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FINISHED;
                }
            }
        }

        /**
         * The playlist the file loaded holds.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("Nothing loaded");
            }
            try {
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
                result.folder = json.optString("folder", "");
                result.ownerName = json.optString("ownerName", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.notes = json.optString("notes", null);
                result.fileListID = json.optInt("fileListID");
                result.titleListID = json.optInt("titleListID");
                result.descriptionListID = json.optInt("descriptionListID");
                result.trackTypeListID = json.optInt("trackTypeListID");
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.add(item);
                }
                JSONArray playOrder = json.getJSONArray("order");
                if (playOrder.length() == result.size()) {
                    for (int i = 0; i < playOrder.length(); i++) {
                        result.order.set(i, playOrder.getInt(i));
                    }
                }
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("lastModified", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("ownerName", playlist.ownerName);
                out.put("imageUrl", playlist.imageUrl);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("author", playlist.author);
                out.put("notes", playlist.notes);
                out.put("fileListID", playlist.fileListID);
                out.put("titleListID", playlist.titleListID);
                out.put("descriptionListID", playlist.descriptionListID);
                out.put("trackTypeListID", playlist.trackTypeListID);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("source", item.source.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                out.put("order", new JSONArray(playlist.order));
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
