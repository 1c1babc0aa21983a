package com.melrilia.anittaapps.apv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one {@link Playlist} with a {@link MediaPlayer}.
 *
 * The screens bind to the service to hand it their playlist and to read the player's state,
 * and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions (see the get...Action methods).
 * Asset tracks are opened from the app's assets; remote and live tracks are played from the
 * audio cache when it holds their file, and from their address otherwise.
 *
 * Every change is sent as a local broadcast (see the BROADCAST_ constants). While a track plays
 * the service runs in the foreground with a notification that opens the playlist's screen.
 *
 * The player states go: Stopped -> Preparing (a track is being loaded) -> Playing <-> Paused,
 * and back to Stopped on STOP, on an error, or when the playlist ends.
 */
public class AudioService extends Service {

    private static final String TAG = "AudioService";

    /**
     * The states of the player. Their names are sent in the STATE_CHANGED broadcast.
     */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    public final static String ACTION_PLAY = "com.melrilia.anittaapps.apv.audio.action.PLAY";
    public final static String ACTION_PAUSE = "com.melrilia.anittaapps.apv.audio.action.PAUSE";
    public final static String ACTION_STOP = "com.melrilia.anittaapps.apv.audio.action.STOP";
    public final static String ACTION_PREV = "com.melrilia.anittaapps.apv.audio.action.PREV";
    public final static String ACTION_NEXT = "com.melrilia.anittaapps.apv.audio.action.NEXT";

    public final static String BROADCAST_STATE_CHANGED = "com.melrilia.anittaapps.apv.broadcast.STATE_CHANGED";
    public final static String BROADCAST_POSITION_CHANGED = "com.melrilia.anittaapps.apv.broadcast.POSITION_CHANGED";
    public final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melrilia.anittaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public final static String BROADCAST_TRACK_CHANGED = "com.melrilia.anittaapps.apv.broadcast.TRACK_CHANGED";
    public final static String BROADCAST_ERROR = "com.melrilia.anittaapps.apv.broadcast.ERROR";

    public final static String EXTRA_TRACK_INDEX = "com.melrilia.anittaapps.apv.extra.TRACK_INDEX";
    public final static String EXTRA_PLAYER_TYPE = "com.melrilia.anittaapps.apv.extra.PLAYER_TYPE";
    public final static String EXTRA_PLAYLIST_ID = "com.melrilia.anittaapps.apv.extra.PLAYLIST_ID";
    public final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.melrilia.anittaapps.apv.extra.PLAYLIST_LOAD_INTENT";
    /** The action prefix of the manager that loads the playlist, e.g. "...Audio592137.PlaylistManager.". */
    public final static String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.melrilia.anittaapps.apv.extra.PLAYLIST_MANAGER_PREFIX";
    public final static String EXTRA_STATE = "com.melrilia.anittaapps.apv.extra.STATE";
    public final static String EXTRA_SEEK_POSITION = "com.melrilia.anittaapps.apv.extra.SEEK_POSITION";
    public final static String EXTRA_NOW_PLAYING_TEXT = "com.melrilia.anittaapps.apv.extra.NOW_PLAYING_TEXT";
    public final static String EXTRA_ERROR_MESSAGE = "com.melrilia.anittaapps.apv.extra.ERROR_MESSAGE";

    /** The playlist id in the managers' broadcasts. */
    private final static String MANAGER_EXTRA_PLAYLIST_ID = "com.melrilia.anittaapps.apv.PlaylistManager.extra.PLAYLIST_ID";

    /** The shared audio cache whose files are played instead of their addresses. */
    private final static String CACHE_FILE_NAME = "audio_cache.dat";

    private final static String CHANNEL_ID = "audio_playback";
    private final static int NOTIFICATION_ID = 1;

    /**
     * The running service, set in onCreate and cleared in onDestroy. Volatile because the
     * playlist managers read it on their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms the next prepared track starts from. Used once, when the track is prepared,
     * and then set back to 0.
     */
    public int startPosition;

    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** Whether the player holds a prepared track, so position and duration are valid. */
    private boolean prepared;
    /** Whether the track in the player is played from its address rather than a file. */
    private boolean streaming;
    /** The track in the player (preparing, playing or paused); null when stopped. */
    private AudioItem currentItem;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;

    /**
     * A PLAY request for a playlist the service does not hold yet: the id of that playlist and
     * the track to play once its manager hands it over. The id is null when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /** Loads the waiting request's playlist; sent again when its manager has saved a playlist. */
    private PendingIntent pendingLoadIntent;
    /** Hears the manager loading the waiting request's playlist; null when none is heard. */
    private BroadcastReceiver managerReceiver;

    /** The id of the last start request, so that stopping the idle service spares later ones. */
    private int lastStartId;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0 (API 26). Low importance, so a new
        // track does not make a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        clearPending();
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        currentItem = null;
        state = PlayerState.Stopped;
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        super.onDestroy();
    }

    /**
     * Any intent binds: the screens use the START action or a PLAY intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles the PLAY, PAUSE, STOP, PREV and NEXT actions. The service stops itself when it is
     * left stopped with nothing waiting; while a screen is bound it keeps running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                clearPending();
                stop();
            } else if (ACTION_PREV.equals(action)) {
                previous();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called by a playlist manager, on its worker thread, when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Hands a manager's copy of a playlist to the running service, on the main thread.
     */
    private static void deliverPlaylist(final Playlist copy) {
        if (copy == null || instance == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read again: the service may have been destroyed in the meantime.
                AudioService service = instance;
                if (service != null) {
                    service.takeCopy(copy);
                }
            }
        });
    }

    /**
     * Takes a manager's copy of a playlist. A PLAY request waiting for it plays its track from
     * the copy. Otherwise the copy replaces the held playlist of the same id only when it holds
     * the track in the player (or, with none, the held cursor's track), whose index becomes the
     * copy's cursor; a copy without tracks changes nothing.
     */
    private void takeCopy(Playlist copy) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(copy.id)
                && copy.isValidIndex(pendingTrackIndex)) {
            int index = pendingTrackIndex;
            clearPending();
            setPlaylist(copy);
            playTrack(index);
            return;
        }
        if (playlist == null || playlist.matches(copy) || !playlist.isSameAs(copy)) {
            return;
        }
        AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
        if (item != null) {
            int index = copy.indexOf(item);
            if (index == -1) {
                return;
            }
            copy.setCurrentIndex(index);
        } else if (copy.size() == 0) {
            return;
        }
        // The copy is read from a file; the modes the user has chosen since are kept.
        copy.repeatMode = playlist.repeatMode;
        if (copy.shuffleMode != playlist.shuffleMode) {
            copy.shuffleMode = playlist.shuffleMode;
            if (copy.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                copy.shuffle();
            }
        }
        copy.playerState = state;
        playlist = copy;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the playlist a screen hands over. A different playlist let go of is marked Stopped.
     * With auto play on, the playlist starts playing unless the service already plays it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist oldPlaylist = playlist;
        if (oldPlaylist != null && oldPlaylist != newPlaylist) {
            oldPlaylist.playerState = PlayerState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist == null) {
            return;
        }
        newPlaylist.playerState = state;
        repeatMode = newPlaylist.repeatMode;
        // The screens redraw on broadcasts: the screen of another list shows the track in play.
        if (!newPlaylist.isSameAs(oldPlaylist) && state != PlayerState.Stopped) {
            setState(state);
            sendNowPlayingText();
        }
        boolean playingIt = newPlaylist.isSameAs(oldPlaylist) && state != PlayerState.Stopped;
        if (autoPlay && newPlaylist.size() > 0 && !playingIt) {
            int index = newPlaylist.getCurrentIndex();
            playTrack(newPlaylist.isValidIndex(index) ? index : 0);
        }
    }

    /**
     * Whether setPlaylist starts playing the playlist handed over by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The position in the track in ms, or -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in ms, or -1 when no track is prepared or it has no length.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The track in the player, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The now-playing text: the track's title, or its address when it has none; "" when stopped.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    /**
     * Moves to a position in ms. While the track is still being prepared it starts there.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        } else if (currentItem != null) {
            startPosition = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Whether a track is loaded, so that its duration and position are valid.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Whether the track is played from the network rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /**
     * PLAY with a playlist id the service does not hold asks that playlist's manager to load it
     * and plays the track once it arrives. When the manager has no such file, the playlist's
     * screen, while started, expands and saves it, and the manager's save loads it again; an
     * error from the manager gives up.
     * Otherwise it plays the track index given, or with none the current track (the first
     * without one). A track already in the player is not started again; if paused it resumes.
     */
    private void handlePlay(Intent intent) {
        // A new request replaces one still waiting for its playlist.
        clearPending();
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                Log.w(TAG, "No way to load playlist " + playlistId);
                return;
            }
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = loadIntent;
            listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Unable to load playlist " + playlistId, e);
                clearPending();
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int current = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(current) ? current : 0;
        }
        if (index == current && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            if (state == PlayerState.Paused) {
                resume();
            }
        } else {
            playTrack(index);
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingLoadIntent = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Listens to the manager with this action prefix while a request waits. Its PLAYLIST_SAVED
     * sends the request's load intent again; its ERROR drops the request (an error naming another
     * playlist is not the answer). PLAYLIST_NOT_LOADED is not heard: the playlist's screen then
     * expands and saves the list.
     */
    private void listenToManager(String prefix) {
        if (prefix == null) {
            return;
        }
        final String saved = prefix + "broadcast.PLAYLIST_SAVED";
        IntentFilter filter = new IntentFilter(saved);
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A load intent that was cancelled falls through and drops the request.
                if (saved.equals(intent.getAction())) {
                    try {
                        pendingLoadIntent.send();
                        return;
                    } catch (PendingIntent.CanceledException e) {
                        Log.w(TAG, "Unable to load playlist " + pendingPlaylistId, e);
                    }
                }
                String playlistId = intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
                if (playlistId == null || playlistId.equals(pendingPlaylistId)) {
                    Log.w(TAG, "Playlist " + pendingPlaylistId + " was not loaded");
                    clearPending();
                    stopIfIdle();
                }
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void stopIfIdle() {
        if (state == PlayerState.Stopped && pendingPlaylistId == null) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Loads a track of the held playlist into the player and prepares it; it starts playing
     * when prepared.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        } else {
            player.reset();
        }
        prepared = false;
        currentItem = item;
        streaming = false;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder)
                        ? item.uri
                        : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                String cachedPath = getCachedPath(item.uri);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException
                | SecurityException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cached file of a remote track, or null when the shared cache has none.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cacheMap != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getCachedFilePath(uri);
            // A file deleted behind the cache's back is streamed instead.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Pauses the track. A track still being prepared stays paused when it is ready.
     */
    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(true);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            setState(PlayerState.Preparing);
        }
    }

    /**
     * Empties the player and leaves the foreground.
     */
    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        currentItem = null;
        streaming = false;
        stopForeground(true);
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    /**
     * Stops, then tells the screens why.
     */
    private void fail(String message) {
        // The error comes after the Stopped broadcast, which blanks the screens' title line.
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void previous() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Sets the state, keeps the held playlist's state in step and broadcasts it.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The ongoing notification of the playing track. Tapping it opens the playlist's screen.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.stat_sys_download)
                .setContentTitle(getTrackTitle())
                .setOngoing(true);
        if (playlist != null && !TextUtils.isEmpty(playlist.ownerName)) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerName);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private final MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            if (startPosition > 0) {
                mediaPlayer.seekTo(startPosition);
            }
            startPosition = 0;
            // Paused while preparing: it stays paused until PLAY.
            if (state == PlayerState.Preparing) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // In ONE_TRACK mode advance keeps the cursor, so the track plays again.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
            stopIfIdle();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
            fail("Unable to play " + getTrackTitle() + " (error " + what + ", " + extra + ")");
            stopIfIdle();
            // Handled: no completion follows.
            return true;
        }
    };
}
