/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the ACTION_ intent action, while onStartCommand handles ACTION_CANCEL on
 * the calling thread by flagging the loader or expander in use. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, where the static getStatus and is*
 * helpers read it. Results go out as local broadcasts carrying filename, playlist ID or status
 * extras. A successful load or expand replaces the static current playlist, which EXPAND builds on
 * and SAVE writes out, and AudioService is told of it before the broadcast.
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
 * Manages loading, expanding and saving of {@link Playlist}s.
 *
 * The current playlist is kept in a static field, and the current status is stored in
 * shared preferences so that other components can query it.
 *
 * Objects can also subscribe to local broadcasts of status change events (see the
 * BROADCAST_ constants for the various types of broadcast this generates).
 */
public class Audio592135_PlaylistManager extends IntentService {

    public static String getPrefix() { return "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager."; }

    /**
     * The four request actions. LOAD, EXPAND and SAVE are handled in order on the worker thread by
     * onHandleIntent, while CANCEL takes effect in onStartCommand before the intent is queued.
     */
    public final static String ACTION_LOAD = "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions, each sent with CATEGORY_DEFAULT. LOADED carries filename and
     * playlist ID, EXPANDED the playlist ID, SAVED the filename, and NOT_LOADED and ERROR carry
     * EXTRA_STATUS.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public final static String BROADCAST_PLAYLIST_SAVED = "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public final static String BROADCAST_ERROR = "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read from request intents and written to broadcasts. The four *_RES_ID extras name
     * string-array resources used only by EXPAND.
     */
    public final static String EXTRA_STATUS                       = "com.melrilia.anittaapps.apv.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILENAME                     = "com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS            = "com.melrilia.anittaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID                  = "com.melrilia.anittaapps.apv.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING         = "com.melrilia.anittaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID                 = "com.melrilia.anittaapps.apv.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID                = "com.melrilia.anittaapps.apv.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID          = "com.melrilia.anittaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID           = "com.melrilia.anittaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day

    // Set when a cancel request arrives
    private volatile boolean cancelled;

    /**
     * These are written on the worker thread when a load, save or expand starts, and read on the
     * calling thread by onStartCommand and onDestroy to cancel it, hence volatile. Each holds the
     * most recent task, which may already have finished.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, EXPAND
     * builds on it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value committed to shared preferences. broadcastError and the NOT_LOADED
     * broadcast read it for EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio592135_PlaylistManager() {
        super("Audio592135_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old its file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio592135_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, fails to read, or the loader ends
     * cancelled or failed. A failed loader gives ERROR_LOADING; on cancel the status is left as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The work of loading the playlist is delegated to the PlaylistLoader
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from before the load started. With maxAgeMillis 86,400,000 and
                // lastModified 90,000,000 ms before now, the playlist is STALE. A negative age,
                // meaning lastModified is in the future, is also STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // A max age was given and the loaded playlist is older than that
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // readPlaylist runs only after load succeeded and the age test passed.
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation or broadcasts.
                        Playlist playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // We will let the Audio service know that the new playlist is there.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status last committed by setStatus in any instance, so callers can use it without
     * a running service. With no STATUS key yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // The status is read from the shared preferences, where it is stored
        // for other activities to access.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a PlaylistLoader. A null playlist, a null or empty
     * filename, or an IOException each end in ERROR_SAVING and a BROADCAST_ERROR carrying the
     * filename. Success gives SAVED and BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here so it holds for the whole write, even when reached from
            // EXPAND, where the status was EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The work of saving the playlist is delegated to the PlaylistLoader
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the preference is committed synchronously. A broadcast sent
     * after this call and a getStatus from another component therefore agree with it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.melrilia.anittaapps.apv.Audio592135.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is the status at send time, so callers set the failure status first. Filename
     * and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * These helpers read shared preferences rather than the field, so any component holding a
     * ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once here, and every broadcast helper depends on it; onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&  // if it's saving we want it to finish
                playlistLoader != null) {
            if (playlistLoader.isRunning() ||
                    playlistLoader.isPending()) {
                // A loader that is neither running nor pending is left alone. The expander below
                // is cancelled whatever the status.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() ||
                    playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is checked, so observers see it even
                // when the request fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age means one day. createLoadIntent passes 0 to skip the age test.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel overrides loadPlaylist's result. Even a loaded playlist is then
                    // not made current, and only BROADCAST_ERROR with CANCELLED_LOADING is sent.
                    // The expander test also covers an expander left from an earlier EXPAND.
                    if (cancelled ||
                            playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Notify all subscribers (if any) that a playlist has been loaded
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before sendBroadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    // An empty or missing filename fails without running the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // We need a current playlist loaded
                Playlist currentPlaylist = getCurrentPlaylist();
                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist. Without one,
                // it reports ERROR_EXPANDING with neither filename nor playlist ID.
                if (currentPlaylist != null) {
                    // Captured before expansion, so error broadcasts name the playlist that was
                    // being expanded.
                    String playlistID = currentPlaylist.id;
                    playlist = null;
                    // Missing resource IDs default to 0.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A missing filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // If the expanding has already been cancelled, don't start it
                    if (cancelled) {
                        // Only a cancel that arrived before this point is seen here. One arriving
                        // during expansion is caught through playlistExpander.isCancelled() below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's ID and title,
                                // and the four list IDs and the owner name are copied so the built
                                // playlist keeps them. The resource arrays supply the tracks to
                                // add.
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (playlistExpander != null) {
                                    String filenames[] = resources.getStringArray(filesResID);
                                    String titles[] = resources.getStringArray(titlesResID);
                                    String descriptions[] = resources.getStringArray(descriptionsResID);
                                    String trackTypes[] = resources.getStringArray(trackTypesResID);
                                    // Copy over some of the data from the existing playlist
                                    playlistExpander.fileListID = currentPlaylist.fileListID;
                                    playlistExpander.titleListID = currentPlaylist.titleListID;
                                    playlistExpander.descriptionListID = currentPlaylist.descriptionListID;
                                    playlistExpander.trackTypeListID = currentPlaylist.trackTypeListID;
                                    playlistExpander.ownerName = currentPlaylist.ownerName;
                                    // expand takes the arrays in the order files, titles,
                                    // descriptions, track types; build then produces the new
                                    // Playlist.
                                    playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (playlist != null) {
                            // On success, AudioService is told first, then the static playlist is
                            // replaced and BROADCAST_PLAYLIST_EXPANDED is sent. Only then does the
                            // optional save run.
                            setStatus(PlaylistStatus.EXPANDED);

                            // We will let the Audio service know that the new playlist is there.
                            AudioService.onPlaylistExpanded(playlist);

                            // Notify all subscribers (if any) that a playlist has been expanded
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio592135_PlaylistManager.currentPlaylist = playlist;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // The status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // playlist stays null when getResources returned null, so that case
                            // also ends here.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. With no current
                // playlist, it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs before the intent reaches the worker queue, so a load or expand already
                // running can be stopped. The flag is not reset in this class, so it applies to
                // every request this instance handles afterwards.
                cancelled = true;
                // Give the loading thread the CANCELLED state
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Alert the expanding thread it, too, is cancelled
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startID);
    }
}
