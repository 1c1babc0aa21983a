/*
 * Drives AudioService directly under Robolectric by starting it with action intents.
 * ShadowMediaPlayer prepares and plays the tracks as the main looper's fake clock is moved on, and
 * the error and state broadcasts the service sends locally are recorded. Each test gets a fresh
 * AppHost, the service it hosts and a list named "held", built from the Audio592137 track
 * resources. Tests that ask for a list the service does not hold pass it a PendingIntent for a
 * playlist manager's load intent. They then wait until the service has taken the loaded list, or
 * has ended the request through stopSelf.
 */
package com.melrilia.anittaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of AudioService that the playback jobs rest on, driven by its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The remote track's URL. ShadowMediaPlayer matches exceptions by data source, so the
     * exception below applies only when the service opens exactly this string.
     */
    private static final String EVENING = LocalServer.BASE + "/audio/evening.ogg";

    /**
     * Filled by the receiver registered in setUp in the order the broadcasts arrive, so the last
     * entry is the newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // 3 s tracks that take 0.5 s to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 500));
        host = new AppHost();
        service = host.service(AudioService.class);
        playlist = playlist("held");
        // Because the service holds "held", playFromFile's request for "saved" names a list it
        // does not have.
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts with the default category are heard only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void pauseWhilePreparingHoldsAndPlayResumesWhereItWas() {
        // settle(0) runs pending work without moving the clock, so the 500 ms preparation has not
        // finished yet.
        start(AudioService.ACTION_PLAY, 0);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        start(AudioService.ACTION_PAUSE, -1);
        // 600 ms passes the 500 ms preparation, but the pause given while preparing keeps the
        // track from starting, so it sits prepared at 0.
        idle(600);
        assertTrue(service.isPaused() && service.isPrepared());
        assertEquals(0, service.getPosition());

        start(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        idle(1000);
        start(AudioService.ACTION_PAUSE, -1);
        start(AudioService.ACTION_PLAY, 0);
        idle(500);
        // 1000 ms played, a pause, then 500 ms more gives 1000 + 500 = 1500, so no time is counted
        // while paused.
        assertEquals(1500, service.getPosition());

        start(AudioService.ACTION_STOP, -1);
        assertTrue(service.isStopped());
        // Stopping clears the position to -1 and the title to empty, and also writes the Stopped
        // state into the held playlist.
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getTrackTitle());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void lastTrackEndingStopsOrWrapsByRepeatMode() {
        // Index 2 is the last of the three tracks, and 500 ms preparing plus 3000 ms playing ends
        // it before 3600.
        start(AudioService.ACTION_PLAY, 2);
        idle(3600);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(AudioService.ACTION_PLAY, 2);
        // 500 + 3000 finishes track 2, another 500 prepares track 0, and 100 more puts the wrapped
        // track well into playing at 4100.
        idle(4100);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Morning Chime", service.getTrackTitle());
    }

    @Test
    public void trackThatCannotBeOpenedStopsWithError() {
        // Makes opening EVENING throw, so playing index 1 ends in the stopped state within the
        // start itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EVENING), new IOException("Connection refused"));
        start(AudioService.ACTION_PLAY, 1);
        assertTrue(service.isStopped());
        // The last broadcast is the error, and it carries the exception's message unchanged.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertEquals("Connection refused", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        // The next track still plays.
        start(AudioService.ACTION_NEXT, -1);
        // Next from the failed index 1 moves to index 2, and 600 ms covers its preparation.
        idle(600);
        assertTrue(service.isPlaying());
        assertEquals("Local Radio", service.getTrackTitle());
    }

    @Test
    public void playForPlaylistNotHeldLoadsItFirst() throws Exception {
        // Writes the list "saved" to the file that the Audio592135 manager's load intent then
        // reads.
        new Playlist.PlaylistLoader(playlist("saved")).save(host.app, "saved.json");
        host.app.startService(playFromFile(Audio592135_PlaylistManager.createLoadIntent(host.app, "saved.json"),
            Audio592135_PlaylistManager.getPrefix()));
        host.runStartedServices();
        // Right after the start the service is still stopped, because the list it was asked for is
        // not the one it holds.
        assertTrue(service.isStopped());

        assertTrue(host.settle(() -> service.getCurrentItem() != null, 10000));
        idle(600);
        assertTrue(service.isPlaying());
        assertEquals("saved", service.getPlaylist().id);
        // The index comes from the EXTRA_TRACK_INDEX of 1 that playFromFile sets.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Tune", service.getTrackTitle());
    }

    @Test
    public void playWaitingForPlaylistThatIsNotSavedYetPlaysItOnceSaved() {
        // Records the Audio592137 manager's broadcasts. The note is empty, so each line holds only
        // the action and its extras.
        try (ManagerBroadcasts manager = new ManagerBroadcasts(host.app, "Audio592137", () -> "")) {
            host.app.startService(playFromFile(
                Audio592137_PlaylistManager.createLoadIntent(host.app, "Audio592137_playlist.json"),
                Audio592137_PlaylistManager.getPrefsName()));
            host.runStartedServices();
            // The stopSelf id taken now is compared later. While it stays unchanged, the service
            // has not ended this request.
            int stoppedAt = shadowOf(service).getStopSelfId();
            assertTrue(host.settle(() -> manager.heard.toString().contains("PLAYLIST_NOT_LOADED"), 10000));
            host.settle(100);
            assertEquals("the request still waits", stoppedAt, shadowOf(service).getStopSelfId());

            // Saved as the list's screen does after NOT_LOADED.
            Audio592137_PlaylistManager.setCurrentPlaylist(playlist("saved"));
            // After this save to the file the waiting load asked for, the test expects the service
            // to take the list "saved".
            host.app.startService(new Intent("com.melrilia.anittaapps.apv.Audio592137.PlaylistManager.action.SAVE",
                null, host.app, Audio592137_PlaylistManager.class)
                .putExtra(ManagerBroadcasts.EXTRA + "FILENAME", "Audio592137_playlist.json"));
            host.runStartedServices();
            assertTrue(host.settle(() -> service.getCurrentItem() != null, 10000));
            assertEquals("saved", service.getPlaylist().id);
            assertEquals("Evening Tune", service.getTrackTitle());
        }
    }

    @Test
    public void playWaitingForPlaylistThatCannotBeLoadedStops() {
        // No file name: the manager answers ERROR.
        host.app.startService(playFromFile(Audio592137_PlaylistManager.createLoadIntent(host.app, ""),
            Audio592137_PlaylistManager.getPrefsName()));
        host.runStartedServices();
        int stoppedAt = shadowOf(service).getStopSelfId();
        // A changed stopSelf id shows that the service ended the request once the manager could
        // not load the list.
        assertTrue(host.settle(() -> shadowOf(service).getStopSelfId() != stoppedAt, 10000));
    }

    /**
     * Builds a PLAY for index 1 of list "saved" that carries the manager's prefix and its load
     * intent wrapped as a PendingIntent. A fresh request code from IdGenerator keeps each
     * PendingIntent distinct, because PendingIntents whose intents differ only in extras and share
     * a request code are the same one.
     */
    private Intent playFromFile(Intent loadIntent, String managerPrefix) {
        return new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
            .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
            .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
            .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, managerPrefix)
            .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(host.app, IdGenerator.next(), loadIntent, 0));
    }

    /** Audio592137's tracks: an asset, a remote file and a live stream. */
    private Playlist playlist(String id) {
        // The four resource arrays are parallel, with one entry per track. The builder's name
        // becomes the list id that the tests compare.
        Playlist.Builder builder = new Playlist.Builder(host.app).withTracks(host.app, R.array.Audio592137_track_files,
            R.array.Audio592137_track_titles, R.array.Audio592137_track_descriptions, R.array.Audio592137_track_types);
        builder.name = id;
        return builder.build();
    }

    private void start(String action, int index) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        // A negative index sends no EXTRA_TRACK_INDEX, as for Pause, Stop and Next.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        host.app.startService(intent);
        host.settle(0);
    }

    /**
     * Moves the main looper's fake clock and runs everything scheduled within that time, which is
     * how the tests let tracks prepare and end.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
