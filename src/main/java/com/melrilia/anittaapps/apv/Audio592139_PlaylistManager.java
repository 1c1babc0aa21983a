/*
 * Loads, expands and saves a playlist on a background worker thread, storing each step's status in
 * shared preferences and reporting results as local broadcasts. onHandleIntent handles one request
 * at a time. A load reads a playlist file and checks its age. An expand builds a new playlist from
 * the shared current playlist plus four string-array resources, and may then save it. A save
 * writes the current playlist to a file. The static currentPlaylist ties these together: expand
 * and save read whatever the last successful load or expand, or setCurrentPlaylist, stored there.
 * A cancel request arrives through onStartCommand on the main thread and marks the active loader
 * or expander, which the worker checks after each step.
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

public class Audio592139_PlaylistManager extends IntentService {

    /**
     * Actions and outgoing broadcasts share this prefix, while extras use EXTRA_PREFIX. Receivers
     * must therefore match the broadcast names exactly as built here.
     */
    private final static String ACTION_PREFIX = "com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.melrilia.anittaapps.apv.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Statuses are persisted under this file and key so the static readStatus helpers can read
     * them from any ContextWrapper without a service instance.
     */
    private final static String PREFS_FILENAME = "com.melrilia.anittaapps.apv.Audio592139.PlaylistManager";
    private final static String PREF_PLAYLIST_STATUS = "STATUS";
    // one day, used when the load intent carries no max age
    private final static long MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which tests age only when the
     * limit is positive. createLoadIntent passes this value; an intent without the extra gets one
     * day instead.
     */
    private final static long NO_MAX_AGE = 0;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across the two.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
     * send its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the worker objects currently in use so onStartCommand and onDestroy can mark them
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call. Every
     * broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio592139_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio592139_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service with NO_MAX_AGE, so the file is accepted however
     * old it is. The caller starts it with startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio592139_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, NO_MAX_AGE);

        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the age test
     * passes; otherwise it returns null. In that case status is STALE, NOT_FOUND or ERROR_LOADING,
     * or stays LOADING when the load was cancelled. onHandleIntent chooses the broadcast
     * afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A file that holds no playlist ends in ERROR_LOADING. onHandleIntent reports a
                // cancelled loader as CANCELLED_LOADING.
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageMillis = now - loader.lastModified;
                    // a positive max age rejects playlists older than it
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // loaded broadcast goes out in onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. storeStatus writes enum name() values,
     * so valueOf maps the stored string back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_PLAYLIST_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio592139_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename. A bad argument or an
     * IOException sets ERROR_SAVING and sends the error broadcast with the filename and no
     * playlist id. Success sets SAVED, then broadcasts.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean hasError = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    hasError = true;
                    e.printStackTrace();
                }
            }
        } else {
            hasError = true;
        }
        if (hasError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the preferences. broadcastError reads the field while other
     * components read the preferences, and this keeps the two in agreement.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always present and tells receivers which operation failed and how. The
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio592139_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio592139_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so callers outside
     * the service can use them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio592139_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio592139_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone; otherwise a pending or running loader is marked
        // cancelled. A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built without this extra fall back to a one-day limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, MAX_AGE_MILLISECS);
                if (FILENAME != null && !"".equals(FILENAME)) {
                    playlist = loadPlaylist(FILENAME, maxAgeMillis);
                } else {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                    return;
                }

                // Cancellation is checked before the result. The expander test can match an
                // expander left over from an earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(FILENAME, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Expanding needs a current playlist. Without one, status becomes ERROR_EXPANDING
                // and the error broadcast carries neither filename nor id.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0. Since 0 is not a valid resource id,
                    // getStringArray would throw unless the caller supplies all four.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                    // save only if requested and the filename isn't empty
                    boolean saveAfterExpand = !"".equals(FILENAME)
                                              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its other descriptive fields. It then combines the four
                            // arrays, passed in the order filenames, titles, descriptions, track
                            // types, and build returns the new playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                                                     playlistToExpand.title);
                            if (expander != null) {
                                String[] expandedFilenames = resources.getStringArray(FILES_RES_ID);
                                String[] expandedTitles = resources.getStringArray(TITLES_RES_ID);
                                String[] expandedDescriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);

                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.notes = playlistToExpand.notes;
                                expander.ownerName = playlistToExpand.ownerName;

                                playlist = expander.expand(expandedFilenames,
                                                           expandedTitles,
                                                           expandedDescriptions,
                                                           trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Catches a cancel that onStartCommand delivered while expand was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Order matters: AudioService is notified, then currentPlaylist is
                            // replaced and the expanded broadcast is sent, then the optional save
                            // runs. A saved broadcast therefore always follows the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpand) {
                                savePlaylist(playlist, FILENAME);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load, expand or setCurrentPlaylist left here.
                // savePlaylist reports ERROR_SAVING if nothing is set.
                playlist = Audio592139_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, FILENAME);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
