/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a saved
 * playlist file, expanding the shared playlist with tracks taken from string-array resources, and
 * saving it. Each step records a PlaylistStatus both in a volatile field and in a private
 * SharedPreferences store, so the static readStatus helpers can report progress from other
 * components. Results go out as local broadcasts, and a loaded or expanded playlist is kept in the
 * static sharedPlaylist, which expand and save then read, so a load or setSharedPlaylist call must
 * come before them. Cancel requests are caught in onStartCommand and reach the running loader or
 * expander through shared volatile fields.
 */
package com.melrilia.anittaapps.apv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 * Use LocalBroadcastManager for all communications.
 */
public class Audioplayer_1621554523_7d2965aa33_PlaylistManager extends IntentService {
    /**
     * Also the base of every action and broadcast name; with its trailing dot removed it names the
     * SharedPreferences file that holds the status.
     */
    private static final String	SERVICE_PREFIX =
            "com.melrilia.anittaapps.apv.Audioplayer_1621554523_7d2965aa33.PlaylistManager.";
    public static String getKeyPrefix(){ return SERVICE_PREFIX; }

    /**
     * Intent actions; CANCEL is acted on in onStartCommand on the main thread, the others in
     * onHandleIntent on the worker thread.
     */
    private static final String ACTION_LOAD =
            SERVICE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            SERVICE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            SERVICE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            SERVICE_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a shorter namespace than the actions. The four resource-id extras name string
     * arrays read during expansion, and STATUS carries the PlaylistStatus name in outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.melrilia.anittaapps.apv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.melrilia.anittaapps.apv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melrilia.anittaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melrilia.anittaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melrilia.anittaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melrilia.anittaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.melrilia.anittaapps.apv.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.melrilia.anittaapps.apv.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Local broadcast actions; each broadcast also carries CATEGORY_DEFAULT and the filename or
     * playlist id where known.
     */
    private static final String BCAST_EVENT_PLAYLIST_LOADED =
            SERVICE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_EVENT_PLAYLIST_NOT_LOADED =
            SERVICE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_EVENT_PLAYLIST_EXPANDED =
            SERVICE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_EVENT_PLAYLIST_SAVED =
            SERVICE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BCAST_EVENT_ERROR =
            SERVICE_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel these while
     * onHandleIntent drives them on the worker thread. loader is replaced on each load and each
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent; checked after a load and before an expand.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance: filled by a successful load or expand or by
     * setSharedPlaylist, and read by expand and save.
     */
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    /**
     * Reads the persisted status through the same store name and key that writeStatus uses;
     * returns UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences store = ctx.getSharedPreferences(
                SERVICE_PREFIX.substring(0, SERVICE_PREFIX.length() - 1),
                MODE_PRIVATE
        );
        // The stored text must be a PlaylistStatus constant name, because Enum.valueOf throws
        // IllegalArgumentException for anything else.
        if(null != store && store.contains("STATUS"))
            status = PlaylistStatus.valueOf(store.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so a
     * file of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1621554523_7d2965aa33_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Mirror of the persisted status, used to fill EXTRA_STATUS in broadcasts without reading the
     * store again.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences store = getSharedPreferences(
                SERVICE_PREFIX.substring(0, SERVICE_PREFIX.length() - 1),
                MODE_PRIVATE
        );
        if(null != store) {
            SharedPreferences.Editor edit = store.edit();
            if (null != edit) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call sees the new value as soon as
                // setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * Reports any failure or cancellation; receivers tell which by EXTRA_STATUS, and the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BCAST_EVENT_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if(null != filename) bcast.putExtra(EXTRA_FILENAME, filename);
        if(null != playlistId) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(BCAST_EVENT_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    public Audioplayer_1621554523_7d2965aa33_PlaylistManager() {
        super("Audioplayer_1621554523_7d2965aa33_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or expand
     * already running on the worker thread. The intent is still passed on, and when onHandleIntent
     * later receives it no branch matches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(null != loader) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(null != expander) expander.cancel();
                // Stopping the service leads to onDestroy, which cancels the workers again unless
                // a save is under way.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * While SAVING, the loader is the one writing the file in savePlaylist, so it is left alone
     * and the save can finish; otherwise a pending or running loader is marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any ongoing processing
        if(status != PlaylistStatus.SAVING) {
            // Cancel loading if it's still going
            if(null != loader &&
                    (loader.isPending() || loader.isRunning())
                    ) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if(null != expander &&
                (expander.isPending() || expander.isRunning())
                ) expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles intents for service
     * In the current implementation the work is done synchronously so that
     * send/receive events for completion status knows the final status of
     * local data resources.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status flow for a load: LOADING, then FRESH, STALE, NOT_FOUND or ERROR_LOADING
                // from loadPlaylist, or CANCELLED_LOADING below.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // Default to a day
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if(null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation seen on the flag, the loader or the expander wins over the result,
                // so a playlist that was read is discarded and not shared.
                if(cancelled ||
                        (null != loader && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the current status
                // rides along so receivers can tell which.
                if(null == loadedPlaylist) {
                    Intent bcast = new Intent();
                    bcast.setAction(BCAST_EVENT_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcast);
                }
                else {
                    if(null != loadedPlaylist) {
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_EVENT_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getSharedPlaylist sees the new playlist.
                        sharedPlaylist = loadedPlaylist;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(bcast);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                // Expansion works on sharedPlaylist, so a load or setSharedPlaylist must have run
                // first; without one it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                if(null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the cancel and error broadcasts below.
                String id = playlist.id;
                // The resource ids default to 0 when the extra is absent; each must name a
                // string-array resource for getStringArray to succeed.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since only the empty string is excluded;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(null != playlist) {
                    Resources res = getResources();
                    if(null != res) {
                        // The expander starts from the shared playlist's id and title and copies
                        // its other metadata before expand adds tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(null != expander) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.imageUrl = playlist.imageUrl;
                            expander.ownerName = playlist.ownerName;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expand is seen here, after expand returns, and the
                // result is dropped.
                if(null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if(null != expandedPlaylist) {
                    // AudioService is told about the new playlist before the broadcast goes out
                    // and before any save.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(null != expandedPlaylist) {
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_EVENT_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcast);
                    }
                    // The save runs in the same worker call, so a SAVED or ERROR_SAVING broadcast
                    // follows the EXPANDED one, and the status moves on from EXPANDED to SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING if it is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without cancellation or failure and is fresh
     * enough, and only then sets FRESH and tells AudioService; otherwise returns null with the
     * reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so a slow load does not make the file look
                // older.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader cancelled without failing leaves the status at LOADING here;
                // onHandleIntent then turns it into CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long fileDate = loader.lastModified;
                    long age = now - fileDate;
                    // Example: max age 86,400,000 and a file modified 3,600,000 ms ago gives age
                    // 3,600,000, so it is read; a file two days old gives 172,800,000, so STALE. A
                    // modification time later than now gives a negative age and counts as STALE
                    // unless the max age is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; in
                // the other order a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a loader built around the playlist; it replaces the loader field, which is why
     * onDestroy leaves the loader alone while SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException; only a
        // completed save returns early above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
