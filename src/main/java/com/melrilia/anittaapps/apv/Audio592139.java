/*
 * Shows one fixed playlist as a scrolling list with play, pause, seek, previous, next, shuffle and
 * repeat controls. Playback goes through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved by Audio592139_PlaylistManager, which hands its result over through a static
 * slot and answers with local broadcasts. onCreate sets up the views and starts one of these
 * playlist paths; onStart binds both services and registers three receivers; onStop saves, unbinds
 * and unregisters. Per-track context menus lead to ringtone setting behind two permission steps,
 * sharing, cache actions and a track info dialog.
 */
package com.melrilia.anittaapps.apv;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio592139 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean sInitialized = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no color has been resolved yet; onCreate then fills it from AppColors. The share
     * actions pass it to AppColors.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Both colors start at the constructor's constant until applyThemeColors replaces them.
     * Controls and active mode indicators are tinted with this one.
     */
    private int activeColor;
    /**
     * Set only by playerConnection once the binder arrives, and cleared by onServiceDisconnected
     * and onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before any connection exists. onStart checks it
     * together with serviceBound so the player service is bound only once, and onStop unbinds when
     * either flag is set.
     */
    private boolean bindRequested;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * At most one cache sync runs at a time: runCacheTask cancels the running one before starting
     * another, and onStop cancels it outright.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for while the menu item did not exist yet.
     * onCreateOptionsMenu replays the request, and hideRefreshAction clears it.
     */
    private boolean progressWhenReady;
    /**
     * True while dialog 2 (track info) is on screen. It is saved in the bundle, and when restored
     * it makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggles the current-time label between visible and invisible while the player is paused on
     * this playlist.
     */
    private BlinkTimer blinker;
    private final Handler handler;
    /**
     * Refreshes the seek bar and the time label, then posts itself again one second later for as
     * long as the service reports playing.
     */
    private Runnable progressRunnable;
    /**
     * Index of a track to start once both the playlist and the player service are present. -1
     * means none.
     */
    private int autoPlayTrack;
    /**
     * When true, track 0 is played as soon as the playlist and the service are both present. Every
     * path that acts on it sets it back to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position of a ringtone request
     * that is waiting for permission. Both fields are -1 when no request is waiting.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private int toolbarColor;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * The background task that fetches track info for dialog 3. It is cancelled when that dialog
     * is cancelled and in onDestroy.
     */
    LoadTask infoTask;
    private PlayerType playerType;
    private Toast toast;
    private boolean blinkVisible;
    /**
     * URI of the last live item whose info fetch failed. isNewErrorHtml compares against it so the
     * same URI is not fetched again. It is volatile because the task callback writes it.
     */
    volatile String lastErrorHtml;
    /**
     * The item whose info is being fetched. It is saved in the bundle, so a recreated screen knows
     * a lookup was running.
     */
    AudioItem gettingTrackItem;
    private AudioCacheApi cacheState;
    /**
     * Text last given to setTitle, even when no title view was found. Several checks compare it
     * with the no_track string to tell an idle title from a real one.
     */
    private String statusText;
    private int inactiveColor;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog, and
     * onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    private int displayRotation;

    /**
     * The six trackInfo strings are filled by fillTrackInfo, drawn by onPrepareDialog(2) and kept
     * across recreation through the bundle. An empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Sets the defaults and builds the two service connections, the blinker and the progress loop.
     * The no-argument Handler is tied to the Looper of the thread that constructs the activity.
     */
    public Audio592139() {
        this.showingTrackInfo = false;
        this.retainingConfig = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.playerType = PlayerType.STREAM;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder hands over the service through serviceReference. The code below
                // checks audioService for null before it uses it.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Controls are refreshed at once, before the playlist reconcile, so the screen
                // leaves its idle state as soon as the service is known.
                updateControls();
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
                // Reconciles the two playlists. If the service has none or an empty one, it takes
                // ours without auto-play. If it already holds the same list, this screen adopts
                // the service's instance and points the adapter at it, so index and state changes
                // are seen by both. If the service plays a different list, that list is left
                // alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                    // An index from the launch intent wins over pendingAutoPlay, and each is used
                    // only once. For example, AutoPlayTrack 3 plays track 3 and resets the field
                    // to -1, so a later reconnect does not restart it.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
                // Indicators are drawn last because getShuffleMode and getRepeatMode may fall back
                // to the playlist that was just reconciled.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared. bindRequested stays set, so onStart does not bind
                // again until onStop has reset both flags.
                serviceBound = false;
            }
        };
        autoPlayTrack = -1;
        this.cacheBound = false;
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The cache file must be selected before the screen's own file is merged into it.
                // The sync then runs at once in case the playlist is already loaded; without a
                // playlist, runCacheTask does nothing.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Audio592139_cache.dat");
                runCacheTask();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheState = null;
            }
        };
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        // Each tick flips the label. Because blinkVisible starts false, the first tick hides the
        // label and the next one shows it again. stopBlinking forces the label back to visible so
        // a stop cannot leave it hidden.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                    else currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has none. The bar is then set to -1 and the
                // label to 0:00. The repost happens only while playing, so pausing ends the loop
                // without an explicit removal.
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String posText = TimeFormatter.format(pos);
                        setCurrentTime(posText);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        };
    }

    /**
     * A color of -1 means the primary color of the toolbar theme is used. If that theme cannot be
     * resolved, activeColor keeps its earlier value. inactiveColor is derived from the theme and
     * activeColor, or equals activeColor when there is no theme. The shuffle and repeat icons get
     * the inactive tint here; the indicator updates recolor them by mode.
     */
    private void applyThemeColors(int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarThemeColor = ThemeUtils.readPrimaryColor(ThemeUtils.loadTheme(this, toolbarThemeResId));
                activeColor = toolbarThemeColor;
            }
        } else {
            activeColor = toolbarThemeColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.deriveSecondary(ThemeUtils.loadTheme(this, toolbarThemeResId), activeColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) trackTitleTextView.setTextColor(activeColor);
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) currentTimeTextView.setTextColor(activeColor);
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) totalTimeTextView.setTextColor(activeColor);
    }

    /**
     * Below API 23 there is no runtime check, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the file is
     * looked up under the path the cache service builds.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Expands the playlist from the resource arrays through the manager service. The empty shell
     * carrying name, modes and owner is put in the manager's static slot before startService, so
     * the service finds it there. The manager saves the result to the JSON file, and
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio592139_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio592139/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio592139_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592139_track_files);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592139_track_titles);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio592139_track_descriptions);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio592139_track_types);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", "Audio592139_playlist.json");
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog(2) draws. Metadata counts only when it is
     * non-null and not the very object StreamMetadata.empty() returns, which is compared by
     * reference. A stream title is added after a blank line, for example "Radio" and "Live set"
     * give "Radio", two line breaks, then "Live set". Artist, album and year are always cleared,
     * so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String formattedText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int res;
            // A status other than 0 picks the online text, and 0 picks offline. The listener
            // counts and the bitrate follow, one per line.
            if (metadata.status != 0) res = R.string.metadata_status_online;
            else res = R.string.metadata_status_offline;
            formattedText = getString(res) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            formattedText = "";
        }
        trackInfoShoutcast = formattedText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Maps the RingtoneManager types used in this class (TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM) to display names. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    /**
     * Repeat and shuffle modes are stored in this named file. The list position uses
     * getPreferences instead, which is a per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melrilia.anittaapps.apv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An unavailable TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE rules it
     * out, and then setting a ringtone is refused and left out of the context menu.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void hideRefreshAction() {
        // Collapsing the action view stops the spinner. Clearing progressWhenReady keeps a later
        // onCreateOptionsMenu from starting it again.
        if (this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * True only for a non-null URI that differs from the last failed one. Dialog 3 uses this to
     * skip a fetch that has already failed. showTrackInfo calls it and ignores the result.
     */
    private boolean isNewErrorHtml(String uri) {
        boolean errorHtmlIsNew = false;
        if (uri != null && !uri.equals(lastErrorHtml)) errorHtmlIsNew = true;
        return errorHtmlIsNew;
    }

    /**
     * Compares playlists with isSameAs, not by state. A stopped service still holding this list
     * counts as true.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (audioService != null && playlist != null) playingThis = playlist.isSameAs(audioService.getPlaylist());
        return playingThis;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age. Callers pass
     * 86,400,000 ms, that is 24 hours, or 0 while track info is being restored. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.action.LOAD", null, this,
                Audio592139_PlaylistManager.class);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", "Audio592139_playlist.json");
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException. The same holds for the shuffle mode below, which defaults to
     * SEQUENTIAL.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The current index is set even when nothing can be played. Playback needs both an adapter
     * item and a bound service: the service gets this playlist and a play intent carrying the
     * index. titleView is cleared so the next setTitle looks the view up again. When the service
     * is known but not bound, it is bound and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) audioItem = (AudioItem) adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Runs the cache task anew once both the playlist and the cache service are there.
     */
    private void runCacheTask() {
        if (this.playlist != null && this.audioCacheService != null) {
            if (this.cacheTask != null) this.cacheTask.cancel(true);
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * The first call creates the adapter, passing this activity as context, click listener and
     * context menu listener. Later calls only swap the playlist. After the sync and scroll restore
     * comes auto-play: a track is started only when the service is stopped, or paused on another
     * playlist. A paused track of this playlist is therefore not restarted, yet autoPlayTrack is
     * still cleared.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        playlist, R.layout.audio_list_row_audio592139));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            runCacheTask();
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean trackSelected = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !trackSelected)) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                } else {
                    // With no pending auto-play there is nothing to clear, so the method returns
                    // early.
                    if (!pendingAutoPlay) {
                        return;
                    }
                    boolean trackSelected = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !trackSelected)) playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The seek bar is looked up here when onStop has dropped it, so a Stopped broadcast can still
     * zero it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to position 0 when nothing has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * The request code and item index are kept in fields because the rationale dialog and
     * onRequestPermissionsResult need them after this call returns. Codes 1, 2 and 3 select
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Both fields go back to -1
     * when the flow ends, whether by refusal, cancel or success.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // When permission is missing, the method returns after asking. A rationale dialog goes
        // first when the platform asks for one, and its OK button requests with the stored code.
        // The outcome arrives in onRequestPermissionsResult, which uses pendingItemIndex.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio592139.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        // Permission was already granted, so the action runs at once. An unknown code does nothing
        // but still clears the pending fields.
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Shows a dialog whose OK button opens the system screen where the user allows this package to
     * change settings, using request code 50. onActivityResult then checks the grant and goes on
     * to the storage step with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.melrilia.anittaapps.apv"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the
     * service starts. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.action.SAVE", null, this,
                Audio592139_PlaylistManager.class);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", "Audio592139_playlist.json");
        Audio592139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible or the list is empty, and it is stored as
            // 0. Player state and current index are written too. commit writes synchronously
            // before onPause returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTime(String posText) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(posText);
    }

    /**
     * Updates the service, the local playlist, the indicator and the stored preference in that
     * order. The toast appears only for a non-empty message, so the options menu, which passes
     * null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Order of sources: stored preference, then the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Checks run in this order, each with its own toast: external storage mounted, a playlist
     * loaded, a valid index with an item, an item that is not a live stream, and for
     * TYPE_RINGTONE only, a device with telephony. Notification and alarm sounds are allowed
     * without telephony.
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's asset folder and the RingtoneManager type go to
                        // SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same source order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Our playlist is shuffled on every switch to SHUFFLE. The service's playlist is shuffled only
     * when its order differs from ours or we have none. When onServiceConnected adopted the
     * service's instance, both are one object, it has the same order after the first shuffle, and
     * so it is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * statusText is recorded even when no view is found, because later checks compare against it.
     */
    private void setTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) this.titleView = (TextView) findViewById(R.id.track_title);
        if (this.titleView != null) this.titleView.setText(text);
    }

    private void setTotalTime(String totalText) {
        if (this.totalTimeView == null) this.totalTimeView = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeView != null) this.totalTimeView.setText(totalText);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button passed in. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action,
                                   DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancelAction).create().show();
    }

    /**
     * Task callbacks may run off the UI thread, so the dialog work is posted to the handler. The
     * progress dialog 3 is removed, the fields are filled, the scroll is reset to the top, and
     * dialog 2 is shown, which runs onPrepareDialog(2).
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.infoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending lookup, as showTrackInfo does first.
     */
    static void clearLoadingState(Audio592139 activity) {
        activity.infoTask = null;
        activity.gettingTrackItem = null;
    }

    /**
     * Nothing to do here: onPrepareDialog(2) fills the dialog from the trackInfo fields.
     */
    static void refreshTrackInfo(Audio592139 activity) {
    }

    /**
     * Resets the dialog's scroll so the info dialog opens at the top, as showTrackInfo does.
     */
    static void resetTrackInfoView(Audio592139 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * One Toast is kept and its text replaced, so quick repeated messages replace each other
     * instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing before the time label is known. Otherwise it stops the blinker and restores
        // visibility, since a blink may have left the label hidden.
        if (this.blinker != null && currentTimeView != null) {
            this.blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service holds a different list that
     * matches neither ours nor the loaded one, it returns and leaves that list alone. If the
     * service holds the same list, the playing track's index is recovered so playback continues.
     * Example: the service is at index 2 but its item there differs from the current item; the
     * item is then searched in the loaded list, first as an object and then by URI, and if found
     * at 5, index 5 is set. An index of -1 is left unset.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int oldTrack = servicePlaylist.getCurrentIndex();
                    if (oldTrack == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldTrack = loadedPlaylist.indexOf(oldItem);
                            if (oldTrack == -1) {
                                oldTrack = loadedPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(oldTrack)) {
                        loadedPlaylist.setCurrentIndex(oldTrack);
                    }
                }
                // The player state is copied onto the loaded list whenever the service had one,
                // including when the index recovery was skipped.
                loadedPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist gets the loaded one directly, without any index recovery.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateControls() {
        // The seek bar is found again on each call because onStop drops it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service, or with a service on another playlist, the controls show idle: a
            // disabled bar at 0, the play button, 0:00 twice and the no_track title. The list is
            // redrawn so no row stays marked.
            if (audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlinking();
                if (this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
                return;
            }
            this.seekBar.setEnabled(true);
            String timeString;
            // Only a prepared player has a duration and position. The title is replaced only when
            // none is shown or it reads no_track, so a now-playing text from a broadcast is not
            // overwritten. The one-second loop starts here while playing.
            if (audioService.isPrepared()) {
                int seekMax = audioService.getDuration();
                this.seekBar.setMax(seekMax);
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitle(audioService.getTrackTitle());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    timeString = TimeFormatter.format(pos);
                } else {
                    this.seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeString = TimeFormatter.format(duration);
                } else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);
                if (audioService.isPlaying()) this.seekBar.postDelayed(progressRunnable, 1000L);
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is installed on each call. Only user drags seek, and only when this
            // playlist is the one in the service; the label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Playing counts only for this playlist. Exactly one of play and pause stays visible; the
     * other is GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and the default case show the plain repeat icon with the inactive tint. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint. For ALL_TRACKS
     * the final filter with activeColor is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int repeatColor;
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever icon is already shown and changes only the tint to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Builds the text to share for a track. With no title the URI is used. Otherwise any artist,
     * album and year are appended in brackets, for example title "Song", artist "A" and year
     * "2000" give "Song (A, 2000)". A remote item then gets its URI after a space. The text is
     * wrapped in the listening_to string; a null item gives that string around an empty text.
     */
    private String describeTrack(AudioItem item) {
        String trackInfoText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackInfoText = item.uri;
                }
            } else {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist;
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String trackTitleFull = trackTitle + " (";
                    if (hasArtist) {
                        trackTitleFull += trackArtist;
                        if (hasAlbum) {
                            trackTitleFull += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitleFull += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitleFull += trackAlbum;
                        if (hasYear) {
                            trackTitleFull += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitleFull += trackYear;
                    }
                    trackTitle = trackTitleFull + ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += item.uri;
                }
                trackInfoText = trackTitle;
            }
        }
        return getString(R.string.listening_to, trackInfoText);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen from requestWriteSettingsPermission. With the grant
        // in place and a request still pending, the flow goes on to the storage permission. A
        // refusal clears the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play gives the service this playlist and starts its current index, or 0 without a
            // playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // only the local index moves and the list is redrawn, so the selection changes
                // without playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Menu item ids carry the list position and group ids select the action. Groups 1 to 4 and 6
     * come from onItemContextMenu. An item id of -1 and unknown groups go to the superclass.
     * Every known group returns true, even when its feature flag is off and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            Intent intent = null;
            int trackIndex = item.getItemId();
            switch (item.getGroupId()) {
                // Groups 1 to 3 check write-settings access first, then storage permission, and
                // only then set the sound. Both steps keep the code and index in the pending
                // fields.
                case 1:
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, trackIndex);
                            break;
                        } else {
                            requestStoragePermissionAndSet(1, trackIndex);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, trackIndex);
                            break;
                        } else {
                            requestStoragePermissionAndSet(2, trackIndex);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, trackIndex);
                            break;
                        } else {
                            requestStoragePermissionAndSet(3, trackIndex);
                            break;
                        }
                    }
                    break;
                // Sharing sends the describeTrack text as plain text through ACTION_SEND. Without
                // a playlist or item a toast is shown and nothing is sent.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String extraText = describeTrack(audioItem);
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                                }
                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", extraText);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                        break;
                    }
                    break;
                // Remembers the item and shows dialog 3, whose onPrepareDialog starts the info
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Download, then play. A play intent for AudioService is wrapped in a
                // PendingIntent that the cache service fires once the file is ready. A second
                // PendingIntent, for reloading the saved playlist, travels inside it. IdGenerator
                // gives each one its own request code, so PendingIntents whose intents differ only
                // in extras are not merged into one. Without a bound cache service the download is
                // started by intent instead.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent serviceIntent =
                                    new Intent("com.melrilia.anittaapps.apv.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio592139_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio592139_PlaylistManager.createLoadIntent(this, "Audio592139_playlist.json");
                            serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi =
                                    PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pi);
                                } else {
                                    Intent cacheIntent = new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only, with no playback. Here the fallback intent is started after the
                // switch, since intent stays null when the bound service took the request.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFileSimple(audioItem.uri);
                            } else {
                                intent = new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    if (intent != null) startService(intent);
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Plain play and play from cache take the same path: playTrackAt lets the service
                // choose the source.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this playlist is in the service and the row is its
                // current track. Otherwise nothing happens, but the item still counts as handled.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean trackSelected = playlist.isSameAs(audioService.getPlaylist());
                        if (trackSelected && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean trackSelected =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (trackSelected && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Replay seeks the current track to 0 and resets its stored progress. For any
                // other row only the stored progress is reset, and only when the cache service is
                // bound.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean trackSelected = playlist.isSameAs(audioService.getPlaylist());
                        boolean needNotify = false;
                        if (trackSelected && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            needNotify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file through the bound service or, when unbound, through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, which is why the views can be looked up right
        // after it.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio592139_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep its own id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) viewStub.setVisibility(View.GONE);
        }
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // The list view is required: a layout without it fails here with a NullPointerException.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppColors.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A saved info lookup also counts as restoring track info, so the playlist is then
            // loaded with a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) setTitle(this.statusText);
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play. A value of 0 or more is played once, by refreshList or by
            // onServiceConnected, whichever first has both a playlist and a service, and not
            // again when the screen is recreated.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is never pending at creation, even after recreation.
        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file and a
        // fixed one is built from the resource arrays at once. When the manager is busy, its
        // broadcast brings the result later, and a running expansion shows the refresh spinner.
        if (!Audio592139_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio592139_track_types, R.array.Audio592139_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || restoringTrackInfo) maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio592139/playlist_5";
                expander = expander.withTracks(this, R.array.Audio592139_track_files,
                        R.array.Audio592139_track_titles,
                        R.array.Audio592139_track_descriptions,
                        R.array.Audio592139_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio592139_track_types, R.array.Audio592139_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio592139_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Remembers the rotation the screen was created in.
        if (display != null) this.displayRotation = display.getRotation();
        // Passing -1 makes applyThemeColors read the toolbar theme. onToolbarSwatchReady may later
        // call it again with a real color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog(2) and
                // onSaveInstanceState work on it. OK and cancel both mark the dialog as closed so
                // it is not restored.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the lookup and
            // removes the dialog, so the next showDialog(3) builds a new one and runs
            // onPrepareDialog again.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with its own icon. When sharing is off, it
        // is removed.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) showRefreshAction();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each added item's id carries the row position and its group selects the action in
        // onContextItemSelected. An invalid position gives an empty menu. Ringtone also needs
        // telephony, matching setRingtone's check.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries, for a remote track that is not live, by its cache status.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive() && CacheSettings.isCacheEnabled()) {
                // Without a bound cache service the status comes from CacheItem.empty(). Examples:
                // QUEUED or DOWNLOADING offers cancel; not downloaded offers download and play
                // plus download. PLAYING or STREAMING offers pause, downloaded offers play cached,
                // anything else offers play. Stop and replay appear while playing or paused, and
                // delete once downloaded.
                CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                CacheItem.Status status = cacheItem.status;
                boolean playing = status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING;
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.downloaded) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else if (cacheItem.downloaded) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (playing || status == CacheItem.Status.PAUSED) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_replay);
                }
                if (cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so its callback does not post dialogs to a destroyed
        // screen.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        // The blink of a paused player's time ends with the screen.
        this.blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isHandled = false;
        int itemId = menuItem.getItemId();
        switch (itemId) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The list position is saved before expanding so the rebuilt list can scroll back to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            // Repeat items are handled only with a playlist. Without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;
            // Prefers the service's prepared track: its title, unless empty or no_track, plus the
            // URI for remote items. Otherwise the playlist's current track is described. An empty
            // text falls back to listening_to with the app name.
            case R.id.share: {
                String extraText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (extraText.length() > 0) {
                            extraText = extraText + " ";
                        }
                        extraText = extraText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    extraText = describeTrack(this.playlist.getCurrentItem());
                }
                if (extraText.length() == 0) extraText = getString(R.string.listening_to, AppColors.getAppName(this, this.themeColor));
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", extraText);
                startActivity(shareIntent);
                isHandled = true;
                break;
            }
            // The shuffle items change the mode but return false, so the superclass is asked as
            // well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so restoreListPosition can return to it.
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        View lineView;
        View headingView;
        TextView contentView;
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. Artist, album, year, the stream
        // status text and the description each have a heading, a line and a text, and all three
        // hide when the value is null or empty. A missing title shows the track_has_no_title
        // string.
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    } else {
                        titleText = this.trackInfoTitle;
                    }
                    titleView.setText(titleText);
                }
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                contentView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (contentView != null) contentView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(this.trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (contentView != null) contentView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(this.trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (contentView != null) contentView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(this.trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (contentView != null) contentView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(this.trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is applied in a post so it happens after layout, when the
                        // ScrollView has its content height. Without a description there is no
                        // scroll restore.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Dialog 3 picks the lookup. A live item fetches its status page unless the same URI
            // failed last time, in which case empty metadata is shown at once. An asset is read
            // from the app's assets, and any other item is probed by URI. Each task reports back
            // through showTrackInfo.
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        HtmlLoadTask.ItemListener callback = new HtmlLoadTask.ItemListener() {
                            @Override
                            public final void onItemError(String url, int code) {
                                // The failed URL is recorded before showing, so reopening info for
                                // this stream skips the fetch.
                                lastErrorHtml = url;
                                showTrackInfo(audioItem, StreamMetadata.empty());
                            }

                            @Override
                            public final void onItemLoaded(StreamMetadata result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        HtmlLoadTask htmlTask = new HtmlLoadTask(callback);
                        this.infoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.gettingTrackItem = audioItem;
                TrackInfoListener infoCallback = new Audio592139_TrackInfoLoadedListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    this.infoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset tracks live in the playlist's folder when it has one
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to look up, for example after recreation lost it: the progress dialog is
            // removed and an error toast is shown, posted so it happens after the dialog has been
            // prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio592139.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode. Repeat falls back to the off
        // entry for OFF or any other value.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatModeItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                repeatModeItem = repeatSubMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes match the ones passed to requestPermissions: 1, 2 and 3 are the three
        // sound types. The index comes from pendingItemIndex. A denial does nothing, and every
        // path clears both pending fields afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int itemIndex = this.pendingItemIndex;
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int itemIndex = this.pendingItemIndex;
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int itemIndex = this.pendingItemIndex;
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
        // a SAVED status reloads with a maximum age of 24 hours.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio592139_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as -1 from a row that is no longer laid out, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the
        // last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The player service is bound at most once per start. A START intent with player type 0 is
        // used, and onServiceConnected does the rest.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.melrilia.anittaapps.apv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.melrilia.anittaapps.apv.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when missing; onStop unregisters it and sets it to
        // null, so start and stop stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrilia.anittaapps.apv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melrilia.anittaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melrilia.anittaapps.apv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melrilia.anittaapps.apv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melrilia.anittaapps.apv.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melrilia.anittaapps.apv.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Draws the idle state at once. The bound service brings the real state when it connects.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio592139_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds after a completed connection and also a bind still in progress.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so setTitle and updateControls look them up again after the
        // next start.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // -1 means no title color, and then the controls' background is left as it is. The body
        // color drives applyThemeColors, where -1 again means the toolbar theme is read.
        if (titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showRefreshAction() {
        // Without a menu item the request is remembered for onCreateOptionsMenu; with one the
        // spinner starts at once.
        this.progressWhenReady = this.refreshMenuItem == null;
        if (this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }

    /**
     * Brings cache records for each playlist item in line with the files on disk and the player's
     * state, on a background thread, reading the activity's fields directly. Its result says
     * whether any record changed, and onPostExecute then redraws the list on the UI thread. The
     * loops check isCancelled on each item so cancel(true) ends them early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio592139 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean refresh = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistIsCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in so that no
                    // item counts as current.
                    AudioItem currentItem = playlistIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isItemAvailable(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
                                // A record marked downloaded is unmarked when caching is off or
                                // its file is gone. A DOWNLOADED status without the flag is
                                // promoted when the file exists and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.path))) {
                                        this.activity.audioCacheService.setItemDownloaded(itemUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                    }
                                    refresh = true;
                                }
                                // The status checked here is the one read before the updates
                                // above. QUEUED items are downloaded when auto-download is on. A
                                // PLAYING or STREAMING record on an item that is not the current
                                // one is set to STOPPED.
                                CacheItem.Status cacheState = cacheItem.status;
                                if (autoDownloadEnabled && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.downloadFileSimple(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) &&
                                        (!playlistIsCurrent || !itemIsCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current item gets its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (playlistIsCurrent && itemIsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setItemStatus(
                                            itemUri,
                                            this.activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    refresh = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded reconciliation runs. Items
                    // needing no change continue past refresh, so refresh stays false for them.
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.activity.audioCacheService.isItemAvailable(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.path))) {
                                        this.activity.audioCacheService.setItemDownloaded(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return refresh;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not touch these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.melrilia.anittaapps.apv.broadcast.STATE_CHANGED".equals(action)) {
                    // Each state change reruns the cache sync so the rows' cache status follows
                    // the player. A missing or unknown STATE extra makes valueOf throw.
                    runCacheTask();
                    String stateName = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.STATE");
                    intent.getIntExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button and zeroes the time.
                        // Stopped resets the time and clears the title unless it already reads
                        // no_track. Playing runs the full control refresh, which restarts the
                        // one-second loop. Paused starts the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTitle("");
                            }
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else if ("com.melrilia.anittaapps.apv.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.melrilia.anittaapps.apv.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.melrilia.anittaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A real text arriving while the player is
                    // stopped and a real title is shown is blanked. Example: state Stopped and
                    // title "Song A" give an empty title.
                    String nowPlayingText = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getState() != AudioService.PlayerState.Stopped
                            || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTitle(nowPlayingText);
                } else if (!"com.melrilia.anittaapps.apv.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melrilia.anittaapps.apv.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only re-attach when the service has no playlist or is already playing this one
                boolean playingThis = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are applied to the loaded list so the user's choices survive a
                // reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio592139_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the loaded list first, then the list and indicators are
                    // redrawn, and then the list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio592139_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melrilia.anittaapps.apv.Audio592139.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only a failed expansion matters here, and it ends the
                // spinner. A missing status extra is ignored.
                String playlistStatusString = intent.getStringExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrilia.anittaapps.apv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
