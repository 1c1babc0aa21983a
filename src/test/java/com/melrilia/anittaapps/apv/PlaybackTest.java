/*
 * Runs each test once per screen name, launching that screen from a launcher intent and waiting
 * until its list shows more than two rows and AudioService holds a playlist. Tests then click
 * rows, buttons and menu items, and move the main looper's fake clock so the 3 s tracks play on.
 * They check both the screen's views and the service's state. A fresh LocalServer answers the
 * tracks' URLs in each test. A new process is modelled by destroying the screen and building a new
 * AppHost, after which the tests expect saved files and preferences to remain. Every launched
 * controller is kept so tearDown can destroy the ones still running.
 */
package com.melrilia.anittaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The playback jobs on each of the four screens, launched from their launcher entries: the
 * screen drives AudioService through AppHost and follows its broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The remote track. Tests find its row by this URI with indexOf rather than at a fixed
     * position.
     */
    private static final String EVENING = LocalServer.BASE + "/audio/evening.ogg";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name is a class in this package, which launch starts.
        return Arrays.asList(new Object[][] {{"Audio592135"}, {"Audio592137"}, {"Audio592138"}, {"Audio592139"}});
    }

    private final String screenName;
    private LocalServer server;
    private AppHost host;
    /**
     * Holds every controller that launch or a test builds, so tearDown can end them all.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public PlaybackTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception {
        // Every track lasts 3 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The shipped lists name this server, so it must be running before a screen loads its
        // list.
        server = LocalServer.start();
        host = new AppHost();
        controller = launch(screenName);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Screens left running would still hear the next test's broadcasts.
        for (ActivityController<? extends Activity> launched : opened) {
            // Some tests destroy controllers themselves, and those are skipped here.
            if (!launched.get().isDestroyed()) {
                launched.pause().stop().destroy();
            }
        }
        server.close();
    }

    @Test
    public void tappingRowPlaysTrack() {
        tap(0);
        settle(() -> service().isPlaying());
        // One second into the 3 s track, the time reads 0:01 and the 3000-long seek bar is past
        // 500.
        idle(1000);
        assertEquals("Morning Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(0).isActivated());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 500);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void controlsDriveService() {
        tap(0);
        settle(() -> service().isPlaying());
        click(R.id.pause);
        settle(() -> service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time blinks while paused, and shows again on Play whatever the blink's phase.
        idle(500);
        // 500 ms after pausing, the blink has hidden the time.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        settle(() -> service().isPlaying());
        idle(500);
        // After Play and another 500 ms, the time is visible again, even though the same interval
        // hid it while paused.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        settle(() -> service().isPlaying() && title(1).equals(text(R.id.track_title)));
        click(R.id.prev);
        settle(() -> service().isPlaying() && "Morning Chime".equals(text(R.id.track_title)));
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stop comes from the options menu and clears the title.
        settle(() -> service().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Another screen's list in the service: Next only moves this list's cursor, which Play
        // then plays.
        tap(0);
        settle(() -> service().isPlaying());
        // Picks a screen other than this one: Audio592139 when this is Audio592137, and
        // Audio592137 otherwise.
        Activity other = launch(screenName.equals("Audio592137") ? "Audio592139" : "Audio592137").get();
        ((RecyclerView) other.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        settle(() -> service().isPlaying() && "Local Radio".equals(service().getTrackTitle()));
        click(R.id.next);
        host.settle(200);
        // After 200, Next on this screen has left the service's track unchanged.
        assertEquals("Local Radio", service().getTrackTitle());
        click(R.id.play);
        // Play then plays row 1, where Next moved this list's cursor.
        settle(() -> service().isPlaying() && title(1).equals(service().getTrackTitle()));
    }

    @Test
    public void trackAnotherListPlaysShowsWhenPlayedHere() {
        Activity other = launch(screenName.equals("Audio592137") ? "Audio592139" : "Audio592137").get();
        playEveningOn(other);
        // Tapping the same track here while it plays from the other list must make this screen
        // show it.
        tap(indexOf(EVENING));
        assertPlaysHere(indexOf(EVENING));

        // Next moves this list's cursor onto the track the other list plays; Play shows it here.
        tap(0);
        settle(() -> service().isPlaying() && "Morning Chime".equals(text(R.id.track_title)));
        playEveningOn(other);
        // Starting from row 0, one Next per row up to EVENING's index moves the cursor onto it.
        for (int i = 0; i < indexOf(EVENING); i++) {
            click(R.id.next);
        }
        click(R.id.play);
        assertPlaysHere(indexOf(EVENING));
        // Only the playing row stays activated.
        assertFalse(row(0).isActivated());
    }

    @Test
    public void notificationOpensScreenAlsoAfterNewProcess() {
        // 592135's and 592138's lists are expanded by their manager, saved, and loaded again.
        boolean expands = screenName.equals("Audio592135") || screenName.equals("Audio592138");
        // The file an expanding screen's list is saved to, which the wait below checks on each
        // run.
        File saved = new File(host.app.getFilesDir(), screenName + "_playlist.json");
        for (int run = 0; run < 2; run++) {
            // Expanded lists have four rows and the others three. For an expanding screen, the
            // first run also waits for the save, so the second run can load from the file.
            settle(() -> list().getItemCount() == (expands ? 4 : 3) && (saved.exists() || !expands));
            tap(0);
            settle(() -> service().isPlaying());
            // The notification's content intent must open this same screen class and carry the
            // fromNotification flag.
            Intent opens = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(screen.getClass().getName(), opens.getComponent().getClassName());
            assertTrue(opens.getBooleanExtra("fromNotification", false));

            // A new process: the list comes from its file where the screen saved one.
            controller.pause().stop().destroy();
            // With a new AppHost, service() returns the new host's service in the second run.
            host = new AppHost();
            controller = launch(screenName);
            screen = controller.get();
        }
    }

    @Test
    public void trackAskedForByTheLaunchPlaysOnceAlsoWhenTheScreenIsRecreated() {
        controller.pause().stop().destroy();
        // Relaunching with AutoPlayTrack set to 1 makes the screen play row 1 without a tap.
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent().putExtra("AutoPlayTrack", 1)).setup();
        opened.add(controller);
        screen = controller.get();
        settle(() -> service().isPlaying() && title(1).equals(service().getTrackTitle()));
        click(R.id.next);
        settle(() -> service().isPlaying() && title(2).equals(service().getTrackTitle()));
        // After recreation and 200 more, row 2 still plays, so AutoPlayTrack did not start row 1 a
        // second time.
        screen = controller.recreate().get();
        settle(() -> list() != null && list().getItemCount() > 2);
        host.settle(200);
        assertEquals(title(2), service().getTrackTitle());
    }

    @Test
    public void draggingSeekBarSeeks() {
        tap(0);
        settle(() -> service().isPlaying());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        touch(seekBar, MotionEvent.ACTION_DOWN);
        // A tap at the bar's centre gives half of 3000, which is 1500, checked within 100.
        touch(seekBar, MotionEvent.ACTION_UP);
        settle(() -> Math.abs(service().getPosition() - 1500) < 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndReachService() {
        click(R.id.indicator_repeat);
        // Each indicator click shows a toast and sets the mode in the service straight away.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // A new process: the preferences stay, the service is new.
        controller.pause().stop().destroy();
        // The preferences outlive the host, and the new service takes its modes from them.
        host = new AppHost();
        screen = launch(screenName).get();
        settle(() -> service().getPlaylist() != null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void shareSendsNowPlayingText() {
        tap(0);
        settle(() -> service().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared("Listening to Morning Chime");

        // A long click opens the row's context menu as an alert dialog.
        row(indexOf(EVENING)).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int share = 0;
        // Searches the menu's items for the Share string, assuming one is there.
        while (!String.valueOf(menu.getAdapter().getItem(share)).equals(screen.getString(R.string.audio_context_menu_share))) {
            share++;
        }
        menu.clickOnItem(share);
        // Sharing a row adds its URI after the title.
        assertShared("Listening to Evening Tune " + EVENING);
    }

    @Test
    public void goToCurrentTrackTellsNoneIsPlaying() {
        tap(0);
        settle(() -> service().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endedTrackGoesOnByRepeatMode() {
        tap(0);
        settle(() -> service().isPlaying());
        // With no preparation time, 3100 ms passes the 3 s end of track 0, and track 1 follows
        // straight away.
        idle(3100);
        settle(() -> service().isPlaying() && title(1).equals(text(R.id.track_title)));
        idle(100);
        // 100 ms more lets the list mark row 1 as the playing row.
        assertTrue(row(1).isActivated());

        // With repeat set to one track, the 3000 ms end restarts track 1, so its position is back
        // under 1000.
        click(R.id.indicator_repeat);
        idle(3000);
        settle(() -> service().isPlaying());
        assertEquals(title(1), service().getTrackTitle());
        assertTrue(service().getPosition() < 1000);
    }

    @Test
    public void playerErrorReachesTitleLine() {
        // The remote track fails 1 s in.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // Only the evening track gets the error, with what 1 and extra -1004, at 1000 ms. The
        // title line shows both numbers.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(EVENING))
            ? failing : new ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(indexOf(EVENING));
        settle(() -> service().isPlaying());
        // 1500 ms is past the 1000 ms error.
        idle(1500);
        settle(() -> service().isStopped());
        assertEquals("Unable to play Evening Tune (error 1, -1004)", text(R.id.track_title));
    }

    private ActivityController<? extends Activity> launch(String name) {
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, "com.melrilia.anittaapps.apv." + name);
            // The class is loaded by the name in the launcher intent, so a bad name fails the test
            // with an AssertionError.
            ActivityController<? extends Activity> started = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup();
            opened.add(started);
            RecyclerView list = started.get().findViewById(R.id.recycler);
            // Waits for more than two rows, both in the adapter and laid out as children so row()
            // finds their view holders, and for the service to hold a list.
            settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2 && list.getChildCount() > 2
                && service().getPlaylist() != null);
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void playEveningOn(Activity other) {
        // Swaps screen so that tap and indexOf act on the other screen, then restores it before
        // waiting.
        Activity here = screen;
        screen = other;
        tap(indexOf(EVENING));
        screen = here;
        settle(() -> service().isPlaying() && EVENING.equals(service().getCurrentItem().uri));
    }

    private void assertPlaysHere(int position) {
        // One second in, the same checks as tappingRowPlaysTrack, with the time text matching the
        // seek bar through TimeFormatter.
        idle(1000);
        assertEquals("Evening Tune", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(position).isActivated());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 500);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((AudioItem) list().getItem(position)).title;
    }

    private int indexOf(String uri) {
        int index = 0;
        // Assumes the URI is in the list, since the loop has no other end.
        while (!uri.equals(((AudioItem) list().getItem(index)).uri)) {
            index++;
        }
        return index;
    }

    private PlaylistAdapter list() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private void tap(int position) {
        row(position).performClick();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Fails the test if the condition does not hold within 10000.
     */
    private void settle(BooleanSupplier condition) {
        assertTrue(host.settle(condition, 10000));
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Unlike AudioServiceTest's idle, this also calls host.settle(0) after moving the clock.
        host.settle(0);
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Used as a down and an up at the centre of the view, with no time between them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private void assertShared(String text) {
        // getNextStartedActivity takes the started intent off the queue, so each call checks a new
        // one.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
