/*
 * Shows one audio playlist and drives its playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads of its tracks. The list is built from resource arrays or,
 * when they call for it, loaded or expanded by Audio592137_PlaylistManager, whose local broadcasts
 * swap it into the playlist field and hand it to the audio service. Service state arrives through
 * AudioServiceReceiver and the progressRunnable poll, and CacheUpdateTask reconciles cache records
 * off the main thread. onStart binds and registers what onStop releases, and an auto-play request
 * waits until both a list and a service exist.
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

import com.melrilia.anittaapps.apv.Playlist.ShuffleMode;
import com.melrilia.anittaapps.apv.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for every control button and also the adapter's row-click and
 * context-menu listener, so all user input on the screen ends up in methods of this class.
 */
public class Audio592137 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Dialog ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. The progress dialog (3) stays up while info is fetched, and the info dialog
     * (2) then shows the result.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private static boolean firstLaunch = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady only when that callback gives a real color rather than -1, and
     * painted as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several handlers
     * compare it with the no_track string to decide whether to overwrite the title, and it
     * survives recreation through the saved state.
     */
    private String statusText;

    /**
     * Set when the binding connects and cleared only in onDestroy, not on disconnect. Almost every
     * method checks it for null before use, because the binder's reference can yield null and the
     * connection arrives after onStart returns.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * onStart binds again only when it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; onStart and onStop register and unregister receivers through it, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one cache reconciliation runs at a time: runCacheUpdateTask cancels this one before
     * starting its replacement, and onStop cancels and drops it.
     */
    private CacheUpdateTask cacheUpdateTask;

    // Track info dialog fields
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the info dialog; onSaveInstanceState reads it
     * from the live view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. showTrackInfo fills them, onPrepareDialog
     * reads them, and they are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the context menu, consumed in onPrepareDialog, and
     * cleared when the result is shown or the fetch is cancelled. A non-null value after
     * recreation means a fetch was still pending.
     */
    AudioItem gettingInfoItem;
    /**
     * Fetch started by onPrepareDialog; the progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    LoadTask trackInfoTask;
    /**
     * URI of the last live item whose HTML lookup gave no metadata. onPrepareDialog skips a new
     * fetch for that same URI and shows the dialog with empty metadata straight away.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need the playlist manager to load or expand the list; it
     * chooses the load, save and expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected and refreshPlaylistView first finds both a list
     * and a service plays track 0.
     */
    private boolean startPlaybackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view shows progress; null before the menu exists and when
     * refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show progress made before refreshItem existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh entry in the options menu; set in onCreate when the list is expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the info dialog is open; the OK button and cancel clear it. onCreate uses it to
     * load the list without an age limit when a dialog is being restored.
     */
    boolean showingTrackInfo;

    /**
     * The screen's list. When it is the same list the service plays, the code may hold the
     * service's own instance, so index and state changes are shared.
     */
    private Playlist playlist;

    private AudioCacheApi currentLoader;

    /**
     * View references found lazily through findViewById. onStop clears the title view and seek bar
     * so they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no color has been resolved yet; onCreate then takes the theme color. The share
     * fallbacks pass it to AppColors.getAppName.
     */
    int accentColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * prompt or the write-settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and text (primaryColor) and for inactive indicators
     * (secondaryColor); applyThemeColors replaces both.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * bindPending is set when bindService is called and cleared only in onStop. Together with
     * serviceBound it stops onStart and playTrack from binding a second time while a connection is
     * still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Feature switches read by onItemContextMenu, onContextItemSelected and onCreateOptionsMenu to
     * add or handle the ringtone, notification, alarm and share entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean blinkState = false;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch callbacks touch views and dialogs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none was requested.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once the binding started in onStart or playTrack connects.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. Its reference can hand back null, which is why
            // every use below checks audioService.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first so they reflect the service even when no list has been
            // loaded yet.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused player found on connect gets the blinking time it would have got from a
                // Paused broadcast.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkerTimer != null) {
                        blinkerTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list positioned at
                // 0 with auto-play off, so nothing starts until the user asks.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds this same list, the screen adopts the
                    // service's instance, so current index and player state are shared, and points
                    // the adapter at it.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // An explicit auto-play track takes priority over a pending start at track 0. Both
                // requests are cleared so refreshPlaylistView does not play the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators are redrawn here because the fallbacks in getShuffleMode and
            // getRepeatMode can read from the service, which was missing until now.
            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Like the audio connection, it unwraps the service from the ServiceBinder's
            // reference, but it does not check for null before using it below.
            cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file and merges this screen's own cache file into it before
            // any lookups, so the reconciliation below sees this list's entries.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio592137_cache.dat");
            // The cache service was the missing half for runCacheUpdateTask, so reconciliation
            // starts as soon as it connects.
            runCacheUpdateTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // currentLoader is cleared because it belongs to the cache service that just went
            // away.
            currentLoader = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkerTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The ticks alternate visibility: with blinkState false the time is hidden and the
            // flag becomes true, and the next tick shows it again.
            if (Audio592137.this.currentTimeView != null) {
                Audio592137.this.currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second for the seek position. It reschedules itself only while
     * playing, so a pause or stop ends the polling until refreshPlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // -1 means the service has no position. The bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the poll is tied to that view.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the HTML lookup result for a live item and turns it into the info dialog through
     * showTrackInfo.
     */
    static class HtmlInfoCallback implements HtmlLoadTask.ItemListener {
        private AudioItem item;
        private Audio592137 owner;

        HtmlInfoCallback(Audio592137 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * A failed lookup counts as a missing result.
         */
        public void onItemError(String url, int code) {
            // Error code and URL are dropped, so an error follows the same path as an empty
            // result.
            onItemLoaded(null);
        }

        public void onItemLoaded(StreamMetadata meta) {
            // With no owner there is nowhere to show the result.
            if (owner == null) {
                return;
            }
            // The empty metadata is compared by identity with StreamMetadata.empty(). A failure
            // records the URI in lastBadHtml, so the next request for the same stream skips the
            // fetch, and the dialog opens with empty metadata.
            if (meta == null || meta == StreamMetadata.empty()) {
                owner.lastBadHtml = item.uri;
                meta = StreamMetadata.empty();
            }
            owner.showTrackInfo(item, meta);
        }
    }

    /**
     * Callback for file and asset lookups. It opens the dialog with empty stream metadata, so the
     * item's own title and description fill it.
     */
    static class TrackInfoCallbackImpl implements TrackInfoListener {
        private Audio592137 owner;
        private AudioItem item;

        TrackInfoCallbackImpl(Audio592137 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        public void onTrackInfoLoaded(TrackInfo info) {
            owner.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Runs off the main thread and brings each list item's cache record in line with the files on
     * disk and, when the service is bound, with the player's state. It returns a Boolean telling
     * onPostExecute whether any record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio592137 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no list or no cache service there is nothing to reconcile, and the result stays
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Settings are read once per run, so a change made during the loop is seen only by
                // the next task.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item matters only when it plays this same list;
                    // otherwise an empty item stands in, so no row counts as current.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The loop checks for cancellation on each item, so a replacement task stops
                    // this one within one item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Check if item is cached
                        if (activity.cacheService.isItemAvailable(itemUri)) {
                            // A record marked downloaded whose file is gone, or whose cache is
                            // disabled, loses the mark. For example, with the cache turned off
                            // every downloaded item is unmarked and changed becomes true.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.path))) {
                                    activity.cacheService.setItemDownloaded(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                    activity.cacheService.setItemDownloaded(itemUri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // With auto-download on, queued items start downloading here, but only
                            // items that can be cached and are not live streams.
                            if (isAutoDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.downloadFileSimple(item.uri);
                                }
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!playingCurrentPlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's status follows the service: streaming playback gives
                        // STREAMING, other playback PLAYING, a pause PAUSED. Any other state, such
                        // as stopped, leaves the record untouched and moves on.
                        if (playingCurrentPlaylist && isCurrentItem) {
                            CacheItem.Status status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.Status.STREAMING;
                                }
                                else {
                                    status = CacheItem.Status.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.Status.PAUSED;
                            }
                            activity.cacheService.setItemStatus(itemUri, status);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a bound service only the downloaded marks are reconciled, with the
                    // same rules as above, and play statuses are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            // Check if item is cached
                            if (activity.cacheService.isItemAvailable(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                        // A downloaded item whose file is still present needs no
                                        // change, so it is skipped without setting changed.
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(itemUri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        // Items that are neither marked downloaded nor in
                                        // DOWNLOADED status need no change.
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.cacheService.setItemDownloaded(itemUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boolean is autoboxed, and onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background work finishes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task gives way to its replacement, and an unchanged result leaves the
            // rows as they are.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; it takes no
     * action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no op
            }
            else if ("com.melrilia.anittaapps.apv.SetRingtoneService.ERROR".equals(action)) {
                // no op
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Gives "audio_event"; callers discard the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names.
     * Any other value throws, so callers must pass one of these.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    
    /**
     * Builds the share text for one item. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)", album alone gives "Song (B)", and a remote item gets a space and its
     * URI appended.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present; otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                else {
                    trackInfo = title;
                }

                // For remote items, the URI is appended after a space.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }

                return getString(R.string.listening_to, trackInfo);
            }

            // Without a title the URI becomes the track text, or the text stays empty when the
            // item has no URI. A null item goes through the same formatting with empty text.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                trackInfo = item.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Listens on the local broadcast manager for the audio service's state, position, text, track
     * and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's list, so another
            // screen's playback does not drive these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.melrilia.anittaapps.apv.broadcast.STATE_CHANGED".equals(action)) {
                // Each state change reruns the cache reconciliation so the rows' play statuses
                // follow the player.
                runCacheUpdateTask();
                String stateString = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.STATE");
                intent.getIntExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name; valueOf throws on an unknown name
                // or on null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // While preparing, the pause button shows, the time stops blinking, and the
                    // bar and clock reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // A stopped player blanks the title unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing does a full refresh, which also sets the bar's range and
                        // restarts the once-a-second poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking clock.
                        updatePlayPauseButtons(false);
                        if (blinkerTimer != null) {
                            blinkerTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playing marker is
                // current. recyclerView is set in onCreate and not checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melrilia.anittaapps.apv.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar is updated only when it has been found; the label follows the same
                // position.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.melrilia.anittaapps.apv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.melrilia.anittaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. Non-empty text is blanked when the
                // service is stopped and the title shows something other than no_track, so a
                // stopped player keeps an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.melrilia.anittaapps.apv.broadcast.TRACK_CHANGED".equals(action)) {
                // no op
            }
            else if ("com.melrilia.anittaapps.apv.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.melrilia.anittaapps.apv.extra.ERROR_MESSAGE");
                // An error message, when present, replaces the title; a missing message leaves the
                // title alone.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the load, expand and save requests made by this
     * screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            RepeatMode repeatMode;
            ShuffleMode shuffleMode;

            boolean applyToService;

            if ("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced. It is true when the service exists and
                // either has no list or holds the same list as the old one. For example, if the
                // service plays another screen's list it is false, and that list is not touched.
                applyToService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // Modes are read before the swap so the user's current shuffle and repeat settings
                // carry into the loaded list.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager publishes the loaded list through a static; a null value leaves the
                // screen unchanged.
                Playlist loadedPlaylist = Audio592137_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service while keeping its current track when
                    // possible.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes, is saved back through the
                    // manager.
                    savePlaylist();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // After a load the blinking clock is restored for a paused player, as on
                    // connect.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkerTimer != null) {
                            blinkerTimer.start();
                        }
                    }
                }
            }
            else if ("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is expanded from resources; that
                // request ends with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same carry-over as for a loaded list. Saving is left to the manager because
                // the expand request sets SAVE_AFTER_EXPANDING.
                applyToService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio592137_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden once expansion ends, even when no list came back.
                hideRefreshButton();
            }
            else if ("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no op
            }
            else if ("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus, or valueOf throws. Only
                // ERROR_EXPANDING changes the screen, by hiding the progress view.
                String status = intent.getStringExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list skips the checks and simply takes the new one.
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Callers assign the new list to playlist before calling. If the service list does
                // not match it and is not the same list as the new one, the service keeps its own
                // list and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only when it points at the item
                    // the service is actually on. Otherwise the new list is searched for that
                    // item, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was. For example, a current item found at 2 in the new
                    // list makes 2 current.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so saveListPosition stores the state that is really
                // running.
                newPlaylist.playerState = audioService.getState();
            }
            // This runs both when the service list was adopted above and when the service had no
            // list at all. startPosition is reset to 0 each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs the cache update task anew once both the list and the cache service are there.
     */
    private void runCacheUpdateTask() {
        // Needs both the list and the cache service. It is called when either arrives, and the
        // second call does the work.
        if (playlist != null && cacheService != null) {
            if (cacheUpdateTask != null) {
                // cancel(true) also interrupts the running work. A fresh task is created because
                // an AsyncTask can be executed only once.
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            // The activity must be set before execute, because doInBackground reads the activity's
            // fields.
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * The stored path is resolved through the cache service, and an empty or null path counts as
     * absent. Both checks would throw if cacheService were null, so they come after it.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * If the menu is not built yet the request is remembered, and onCreateOptionsMenu expands the
     * item later; expanding the action view shows the progress view.
     */
    private void showRefreshButton() {
        progressStartPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
    }

    /**
     * Also drops any remembered request, so a later menu build does not show progress.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Compares with the text value of Environment.MEDIA_MOUNTED; read-only or missing storage
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return "mounted".equals(externalStorageState);
    }

    /**
     * Shuffle and repeat are kept in this named preference file. List position and current track
     * use getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        // Private mode, under a name shared by every caller of getPrefs.
        return getSharedPreferences("com.melrilia.anittaapps.apv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the list, then the service, then SEQUENTIAL. Because the saved
     * value defaults to SEQUENTIAL when the key is absent, the later fallbacks are reached only
     * when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        }
        else if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default, so the preference decides
     * whenever the file is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            return playlist.repeatMode;
        }

        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return RepeatMode.OFF;
    }

    private ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(modeString);
        }
        return null;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            return RepeatMode.valueOf(modeString);
        }
        return null;
    }

    /**
     * The test that decides whether service broadcasts and the prev and next buttons apply to this
     * screen: the service must exist and hold the same list as the screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Null or empty text is ignored. The toast is created once, and later calls only change its
     * text and show it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable with the primary tint; any other mode resets the
     * drawable and uses the secondary tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off and all-tracks share one icon and differ only in tint; one-track switches to its own
     * icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * saved state and later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazy lookup: the time view is found on first use and kept; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by button id; back or a touch
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * -1 asks for the primary color from the toolbar theme; if no theme resolves, the previous
     * primaryColor is kept. The secondary color starts equal to the primary and is derived from
     * the theme when there is one.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.readPrimaryColor(ThemeUtils.loadTheme(this, themeId));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.deriveSecondary(ThemeUtils.loadTheme(this, themeId), this.primaryColor);
        }

        // One color tints play, pause, prev, next, the title and both time labels, while the two
        // indicators get the secondary color.
        int color = this.primaryColor;

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(color);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(color);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(color);
        }
    }

    /**
     * Rebuilds the control state from the service. The seek bar is looked up again each time, and
     * without it nothing is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or with the service playing another list, the controls show an idle
            // state: disabled bar, zero times, the no-track title and a steady clock.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                String timeText;
                // The bar's maximum is the duration, in the same units as getPosition, which the
                // seek listener passes back to seekTo.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is shown only when no real title is on screen, so an error
                    // or metadata text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeText = TimeFormatter.format(seekPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    seekPos = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    timeText = seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00";
                    setTotalTime(timeText);

                    // The poll is started only while playing; progressRunnable then keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    // Before preparation the bar is reset to 0 and its maximum is left as it was.
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags seek, and only while this
                // list is playing; otherwise the label just follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no op
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; in every
     * other case the play button shows. For example, playing=true while another screen's list
     * plays still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean wasPlaying = true;
        if (!(playing && isPlayingCurrentPlaylist())) {
            wasPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (wasPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (wasPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes an empty list with this screen's key and modes through the manager's static, then
     * asks the manager to fill it from the resource arrays named in the extras. The manager saves
     * the result to the JSON file and replies with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio592137_PlaylistManager.class);

        String playlistKey = "Audio592137/playlist_3";

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.name = playlistKey;

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();

        Audio592137_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592137_track_files);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592137_track_titles);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592137_track_descriptions);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592137_track_types);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", "Audio592137_playlist.json");
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress view stays until the reply arrives and calls hideRefreshButton.
        showRefreshButton();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list. It then reruns the
     * cache reconciliation, restores the scroll position and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();

        if (oldAdapter == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio592137
            );

            recyclerView.setAdapter(newAdapter);
        }
        else {
            PlaylistAdapter currentAdapter = (PlaylistAdapter)oldAdapter;
            if (currentAdapter != null) {
                currentAdapter.setPlaylist(playlist);
            }
        }
        runCacheUpdateTask();

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean playlistsEqual = playlist.isSameAs(svcPlaylist);

                // The requested track plays only if the service is stopped, or paused on a
                // different list, so a track already playing or paused here is not interrupted.
                // The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending start there is nothing more to do.
                if (!startPlaybackPending) {
                    return;
                }
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean playlistsEqual = playlist.isSameAs(svcPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Selects the track in the list, hands the list to the service and starts playback with an
     * intent that names the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        int position = 0;
        // The item is taken from the adapter; without an adapter or an item nothing is sent,
        // though the list's current index has already changed.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        else {
            item = null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = position;
                audioService.setAutoPlay(false);

                // The track is named by TRACK_INDEX in the play intent. startPosition and auto-play
                // are reset first so that earlier values do not apply.
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                playIntent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", index);
                startService(playIntent);
                // The title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;

                // When not yet bound the service is bound with the same intent, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * ringtoneType is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. It requires
     * mounted external storage, a playlist, a valid index and a non-live item, and shows a toast
     * otherwise.
     */
    private void setRingtone(int index, int ringtoneType) {
        // The sound type name for the message comes from getSoundTypeName, so ringtoneType must be
        // one of its three types even on this path.
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (!item.source.isLive()) {
                    // Only the ringtone needs a phone radio; notification and alarm sounds can be
                    // set without one.
                    if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The work happens in SetRingtoneService, which receives the item, the
                        // list's folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                    else {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                        return;
                    }
                }
                else {
                    int duration = Toast.LENGTH_LONG;
                    String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, msg, duration).show();
                    return;
                }
            }
            else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
                return;
            }
        }
        else {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, R.string.error_no_playlist, duration).show();
        }
    }


    /**
     * Any phone type other than PHONE_TYPE_NONE counts as a radio. Without a TelephonyManager
     * the device is assumed to have one.
     */
    private boolean hasPhoneRadio() {
        // Starts as true so that a missing TelephonyManager counts as having a radio.
        boolean result = true;
        TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneMgr != null) {
            result = false;
            if (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. The same code is the
     * permission request code, so onRequestPermissionsResult can map the answer back, and the
     * pending fields carry the track across the prompt.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        boolean isGranted;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            isGranted = false;
        }
        else {
            isGranted = true;
        }

        // With the permission already granted the sound is set at once and the pending request is
        // cleared.
        if (isGranted) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else {
            // When the system suggests a rationale, a confirm dialog comes first: OK requests the
            // permission with the pending code, and Cancel or dismissing clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio592137.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Keeps the request pending and asks the user to open the system screen for writing settings.
     * The screen is opened with result code 50, which onActivityResult handles by continuing to
     * the storage step.
     */
    private void requestWriteSettings(int requestCode, final int requestTrackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = requestTrackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The URI names this app's own package so the system screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.melrilia.anittaapps.apv"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * maxTime is the largest age in milliseconds at which the manager may use the saved file;
     * callers pass 0 or 1000*60*60*24 = 86,400,000, one day. The manager replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxTime) {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.action.LOAD", null,
                this, Audio592137_PlaylistManager.class);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", "Audio592137_playlist.json");
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.action.SAVE", null,
                this, Audio592137_PlaylistManager.class);
        intent.putExtra("com.melrilia.anittaapps.apv.PlaylistManager.extra.FILENAME", "Audio592137_playlist.json");
        // The manager reads the list to save from its static, so the list is published before the
        // service starts.
        Audio592137_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time visible; nothing happens while the time view has not yet
     * been looked up.
     */
    private void startTimeBlink() {
        if (blinkerTimer != null && currentTimeView != null) {
            blinkerTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as -1 for a row with no adapter position, are ignored. The two
     * calls after playTrack have their results discarded.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Track info (group 6) is offered only when the row has an
     * item.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, matching the check in setRingtone.
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Cache entries (11-19), for a remote track that is not live, by its cache status.
        if (item != null && item.isCacheable() && !item.source.isLive() && CacheSettings.isCacheEnabled()) {
            // Without a cache service an empty record stands in. For example, an idle undownloaded
            // track gets download-and-play (11), download (12) and play (14), while a paused
            // downloaded one gets play cached (15), stop (17), replay (18) and delete (19).
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            CacheItem.Status status = cacheItem.status;
            boolean playing = status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING;
            // A queued or downloading item offers cancel in place of the download entries; a
            // downloaded item offers neither.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (!cacheItem.downloaded) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            else if (cacheItem.downloaded) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
            }
            else {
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

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSub = shuffleItem.getSubMenu();
            if (shuffleSub != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int shuffleId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleCheck = shuffleSub.findItem(shuffleId);
                if (shuffleCheck != null) {
                    shuffleCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Starts from the off item, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // off.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatCheck = repeatSub.findItem(repeatId);
                if (repeatCheck != null) {
                    repeatCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592137_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is still pending, it continues with the storage permission step; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Views without an id that matches fall through without any action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Hands this screen's list to the service and plays the list's current index, or 0
            // when there is no list, even if the service held another list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());

                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // While this list plays, the service moves to the previous track. Otherwise only
                // the list's current index moves and the rows are redrawn; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                                                   this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }
            }
            else if (viewId == R.id.next) {
                // Like prev: the service advances when it plays this list, and otherwise only the
                // list's index advances, as a manual step.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                                   this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                int id;
                String message;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    id = R.string.audio_shuffle_is_on;
                    message = getString(id);
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    id = R.string.audio_shuffle_is_off;
                    message = getString(id);
                }
                setShuffleMode(shuffleMode, message);
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step in the cycle OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast for the new mode.
                RepeatMode repeatMode = getRepeatMode();

                final String message;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the mode on the screen's list and on the service's list, saves it, and shows the
     * message when one is given; the options menu passes null for no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the list right away.
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from the screen's, so when
            // both fields hold the same instance it is not shuffled a second time.
            if (shuffleMode == ShuffleMode.SHUFFLE
                && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the list, redraws the indicator, saves it in the same
     * preference file as shuffle, and shows the message if one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The menu group id selects the action, and the item id carries the track position set in
     * onItemContextMenu. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks entries that did not come from onItemContextMenu.
        AudioItem audioItem;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // The ringtone, notification and alarm entries first make sure the app may write
            // system settings, then go through the storage permission step, each using its group
            // id as the request code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    int duration = Toast.LENGTH_LONG;
                    // Shares a text built by buildListeningText; an empty text falls back to a
                    // message with the app name. A missing list or item shows an error toast and
                    // no share starts.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String body = buildListeningText(selectedItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", body);
                        }
                        else {
                            int toastId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, toastId, duration).show();
                        }
                    }
                    else {
                        int toastId = R.string.error_no_playlist;
                        Toast.makeText(this, toastId, duration).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                Intent serviceIntent = null;
                boolean trackEvent = false;

                switch (item.getGroupId()) {
                    // Opening the progress dialog makes onPrepareDialog start the info fetch for
                    // gettingInfoItem.
                    case 6:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                gettingInfoItem = audioItem;
                                showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // because PendingIntents for equal intents with equal codes would
                                // be matched and reused rather than kept apart.
                                int downloadRequestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                // This play intent is not sent now; it is wrapped in a
                                // PendingIntent that the cache service fires when the download
                                // completes, so playback starts then.
                                Intent playIntent = new Intent("com.melrilia.anittaapps.apv.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                                playIntent.putExtra("com.melrilia.anittaapps.apv.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_MANAGER_PREFIX", Audio592137_PlaylistManager.getPrefsName());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.melrilia.anittaapps.apv.extra.TITLE", title);
                                }

                                // The service also receives a pending intent that reloads this
                                // screen's saved list, with the list id and the manager's prefs
                                // name.
                                Intent loadIntent =
                                    Audio592137_PlaylistManager.createLoadIntent(this, "Audio592137_playlist.json");
                                PendingIntent pendingIntent =
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                                PendingIntent autoplayIntentDownload =
                                    PendingIntent.getService(this, downloadRequestId, playIntent, 0);

                                if (autoplayIntentDownload != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent starts the cache
                                    // service with the same auto-play intent.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri, false, true, autoplayIntentDownload);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);

                                        downloadIntent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY_INTENT", autoplayIntentDownload);
                                        startService(downloadIntent);
                                    }
                                    trackEvent = true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                // When the cache service is not bound, the intent built here is
                                // started after the switch; otherwise the bound service is asked
                                // directly.
                                if (cacheService == null) {
                                    serviceIntent = new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                    serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.AUTOPLAY", false);
                                }
                                else {
                                    cacheService.downloadFileSimple(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && cacheService != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(index);
                        trackEvent = true;
                        break;
                    case 16:
                        // Pause and stop apply only when the chosen row is the current track of
                        // the list the service is playing; for any other row nothing is sent.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // Replay on the playing track seeks to 0 and clears the saved
                            // progress. On any other row only the saved progress is cleared, which
                            // needs the cache service.
                            boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (playing) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(index), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Delete follows the same choice as download: a DELETE intent when
                                // the cache service is not bound, a direct call otherwise.
                                if (cacheService == null) {
                                    serviceIntent = new Intent("com.melrilia.anittaapps.apv.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                    serviceIntent.putExtra("com.melrilia.anittaapps.apv.extra.FROM_URI", audioItem.uri);
                                }
                                else {
                                    cacheService.deleteFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }

                // The analytics calls run only when no service intent was sent and the action
                // asked for them.
                if (serviceIntent != null) {
                    startService(serviceIntent);
                }
                else if (trackEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
        }

        return true;
    }

    /**
     * Each dialog is built once and reused until removeDialog; onPrepareDialog fills it on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next lookup builds a new one. With no task running the dialog is only
                // dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the trackInfo fields into the views;
     * for the progress dialog it starts the lookup for gettingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Filled only while showingTrackInfo is true and the view exists, so a dialog
            // recreated with no info keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise. The same pattern repeats for album,
                // year, stream stats and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.description_heading);
                View lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no content height to scroll
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            if (gettingInfoItem != null) {
                // Live items use the HTML lookup unless this same URI failed last time, in which
                // case the dialog opens at once with empty metadata.
                if (gettingInfoItem.source.isLive()) {
                    if (differsFromLastHtml(gettingInfoItem.uri)) {
                        AudioItem item = gettingInfoItem;
                        gettingInfoItem = item;

                        HtmlInfoCallback callback = new HtmlInfoCallback(this, item);
                        HtmlLoadTask task = new HtmlLoadTask(callback);
                        trackInfoTask = task;

                        String[] uri = { item.uri };
                        task.execute(uri);
                    }
                    else {
                        showTrackInfo(gettingInfoItem, StreamMetadata.empty());
                    }
                }
                else {
                    AudioItem item = gettingInfoItem;
                    gettingInfoItem = item;

                    TrackInfoListener callback = new Audio592137_TrackInfoLoadedListener(this, item);
                    // Bundled assets are read through a file descriptor, and other items go
                    // through the stream lookup.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The list's folder prefixes the asset path. For example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // leaves the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingInfoItem = null;
                            if (handler != null) {
                                AssetErrorPoster poster = new AssetErrorPoster(this, item);
                                handler.post(poster);
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;

                        String[] uri = { item.uri };
                        task.execute(uri);
                    }
                }
            }
            else if (handler != null) {
                Runnable clearer = new Audio592137_TrackInfoErrorTask(this);
                handler.post(clearer);
            }
        }
    }

    /**
     * Posted after an asset cannot be opened; it shows the info dialog with empty metadata.
     */
    static class AssetErrorPoster implements Runnable {
        Audio592137 owner;
        AudioItem item;
        AssetErrorPoster(Audio592137 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run() {
            owner.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Removes the progress dialog when run.
     */
    static class ClearTrackInfoRunnable implements Runnable {
        Audio592137 owner;
        ClearTrackInfoRunnable(Audio592137 owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler so it runs on
     * the main thread even when a fetch callback calls it from elsewhere.
     */
    void showTrackInfo(AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingInfoItem = null;

        if (handler != null) {
            final AudioItem itemFinal = item;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String shoutcastText = "";
                    // Only real metadata adds stream details. For example, a stream title "Live
                    // Now" makes the dialog title the item title, a blank line, then "Live Now".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = itemFinal.title + lineSeparator + lineSeparator + metadata.getTitle();
                        }
                        else {
                            trackInfoTitle = itemFinal.title;
                        }

                        int resId;
                        // A status of 0 is shown as offline, anything else as online.
                        if (metadata.status != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }
                        shoutcastText = getString(resId) + lineSeparator;

                        // Listener counts and bitrate are formatted into resource strings, one per
                        // line; the bitrate line has no separator after it.
                        String line = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        shoutcastText += line;

                        line = getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        shoutcastText += line;

                        line = getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        shoutcastText += line;

                        line = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcastText += line;
                    }
                    else {
                        trackInfoTitle = itemFinal.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied, so their sections are hidden and the
                    // dialog shows title, stream details and description only.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemFinal.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The fields are set first because onPrepareDialog reads them when showDialog
                    // opens the dialog.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastHtml(itemFinal.uri);
                }
            });
        }
    }

    /**
     * Clears the pending lookup, as showTrackInfo does first.
     */
    void clearTrackInfoState() {
        // The dialogs are left as they are; only the fields are reset.
        trackInfoTask = null;
        gettingInfoItem = null;
    }

    /**
     * Nothing to do here: onPrepareDialog fills the dialog from the trackInfo fields.
     */
    void updateTrackInfoFields() {
    }

    /**
     * Resets the dialog's scroll so new info opens at the top, as showTrackInfo does.
     */
    void resetTrackInfoDialog() {
        // trackInfoScrollY is the offset onPrepareDialog scrolls the description to.
        trackInfoScrollY = 0;
    }

    /**
     * A null URI gives false. For example, if lastBadHtml holds "x" then "x" gives false and "y"
     * gives true.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // No track is jumped to; the entry only shows a toast saying there is no current
                // track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices take effect only when a list exists; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so it can be restored after the expanded
                // list arrives and refreshPlaylistView runs.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String subject = "";
                String playingText;
                // With a prepared service the subject is the playing title unless it is the
                // no-track text, then a space and the URI for a remote item. Otherwise it is built
                // from the list's current item. If it is still empty, it names the app.
                if (audioService != null && audioService.isPrepared()) {
                    playingText = audioService.getTrackTitle();
                    if (playingText != null && playingText.length() > 0) {
                        if (!playingText.equals(getString(R.string.no_track))) {
                            subject = getString(R.string.listening_to, playingText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }
                            subject += currentItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        subject = buildListeningText(currentItem);
                    }
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", subject);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on each pause so a later visit or refresh
        // can restore them.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Reads the per-activity preference file that getPreferences returns, separate from getPrefs,
     * and scrolls to the saved row, 0 by default.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is saved; -1, when no row is completely visible, is
            // stored as 0. The list's player state and current track go in the same commit.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 come from handleStoragePermission. A granted answer sets the sound
     * for the pending track; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int position;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingTrackIndex;
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingTrackIndex;
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingTrackIndex;
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any answer, including codes passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen an expandable list is refreshed: expanded again if the manager's
     * last status was EXPANDED, or reloaded from the saved file, at most one day old, if it was
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio592137_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back, so a name changed on one side must
     * change on the other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers on the local broadcast manager, and shows
     * the idle controls until the audio connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first connection is still on its way; onStop
        // releases either one.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.melrilia.anittaapps.apv.audio.action.START", null,
                                           Audio592137.this, AudioService.class);
            playIntent.putExtra("com.melrilia.anittaapps.apv.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Binds with the cache service's START action; cacheConnection then picks the cache file
        // and starts reconciliation.
        if (!cacheServiceBound) {
            bindService(new Intent("com.melrilia.anittaapps.apv.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Registered on the local broadcast manager, so only broadcasts sent inside this process
        // reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.anittaapps.apv.broadcast.STATE_CHANGED");
            filter.addAction("com.melrilia.anittaapps.apv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrilia.anittaapps.apv.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrilia.anittaapps.apv.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrilia.anittaapps.apv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrilia.anittaapps.apv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the audio service connects this shows the idle state, because audioService is
        // usually still null here.
        refreshPlaybackUi();
    }

    /**
     * Releases what onStart acquired, in the opposite direction: reconciliation is cancelled, both
     * services unbound and all three receivers unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is still saving or expanding, so
        // its own write is not overlapped.
        if (playlistExpandable) {
            if (!Audio592137_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind still waiting for its connection is let go too.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also drops any remembered progress request.
        hideRefreshButton();
    }

    /**
     * A color of -1 leaves the controls' background alone, while the text color always goes to
     * applyThemeColors, where -1 means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // no op
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved state, then either waits on the playlist
     * manager or builds or loads the list, before loading ads and applying colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592137_activity_title);

        // The controls are inflated from a stub. Inflated id View.NO_ID keeps the inflated layout's
        // own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // When the inflated controls are missing the stub is hidden, and the later lookups find no
        // buttons and skip their listeners.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used below without a null check, so the layout must contain it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unresolved, so the theme color is used.
        if (accentColor == -1) {
            accentColor = AppColors.getThemeColor(this);
        }

        // True when a track info dialog is shown or still being fetched
        boolean restoringTrackInfo;
        // All values below come from onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was still pending counts as restoring a dialog too.
            if (gettingInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. refreshPlaylistView or onServiceConnected uses it,
            // whichever is ready first. A recreated screen has used it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No start is pending on creation; only an explicit AutoPlayTrack request can start
        // playback.
        startPlaybackPending = false;

        // While the manager is loading or expanding, a second request is not started and its
        // coming broadcast is awaited. Expandability is recomputed only on a fresh start, and
        // progress shows if an expansion is running.
        if (!Audio592137_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio592137_track_types,
                    R.array.Audio592137_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxTime = 0L;
                // The saved list may be at most one day old, 1000*60*60*24 ms, unless an info
                // dialog is being restored, in which case 0 is passed.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxTime = 1000*60*60*24;
                }
                loadPlaylist(maxTime);
            }
            else {
                // A list that needs no expansion is built here from the resource arrays under the
                // same key that expandPlaylist uses, with the current modes.
                Playlist.Builder builder = new Playlist.Builder(this);

                String playlistKey = "Audio592137/playlist_3";
                builder.name = playlistKey;
                Playlist.Builder resourceBuilder = builder.withTracks(
                        this,
                        R.array.Audio592137_track_files,
                        R.array.Audio592137_track_titles,
                        R.array.Audio592137_track_descriptions,
                        R.array.Audio592137_track_types
                );

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio592137_track_types, R.array.Audio592137_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio592137_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, layout);

        // Records the display rotation once at creation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, layout);
    }

    /**
     * Cancels the pending info fetch and drops the service reference and the pending item before
     * the superclass finishes the teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingInfoItem = null;
        audioService = null;
        // The blink of a paused player's time ends with the screen.
        blinkerTimer.stop();
        super.onDestroy();
    }

    /**
     * The share item, when enabled, is always shown as an action with its icon, and is removed
     * otherwise. The refresh item is kept only when refreshNeeded, and a remembered progress
     * request is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshButton();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass's three-argument variant with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
}
