/*
 * Runs against each of four screens, each started from a launcher intent, and checks how a
 * screen's own audio cache file joins the shared cache and how the row context menu drives
 * caching. launch starts the local server and app host, and writes a per-screen cache file holding
 * one CANCELLED entry for OLD. It then opens the screen and waits until the list is complete and
 * that entry can be seen through the cache service. The tests long-press the "Evening Tune" row
 * through rowMenu, read the offered cache entries by menu group id with cacheEntries, and pick one
 * with choose. tearDown undoes the tmpdir, cache-map and media-player changes.
 */
package com.melrilia.anittaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache from each screen, launched from its launcher entry: its own cache file is
 * merged into the shared one when it connects, the row menu's cache entries (groups 11-19) do
 * what their handlers do, and the row's cache status follows the player (the cache task).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest {
    /**
     * The uri the "Evening Tune" row plays, as the second test checks against the player's current
     * item.
     */
    private static final String TRACK = LocalServer.BASE + "/audio/evening.ogg";
    /**
     * Present only in the screen's own cache file written in launch, so finding it in the service
     * shows that the merge happened.
     */
    private static final String OLD = LocalServer.BASE + "/audio/old.ogg";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Screen activity class names, resolved in the test's package; every test runs once per
        // name.
        return Arrays.asList(new Object[][] {{"Audio592135"}, {"Audio592137"}, {"Audio592138"}, {"Audio592139"}});
    }

    private final String screenName;
    /**
     * Read at construction, before launch changes the property, so tearDown can put it back.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private LocalServer server;
    private AppHost host;
    private AudioCacheService cache;
    private File ownFile;
    private Activity screen;
    private RecyclerView list;
    /**
     * Adapter position of the first laid-out "Evening Tune" row; every menu helper long-presses
     * this row.
     */
    private int row;

    public ScreenCacheTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void launch() throws Exception {
        server = LocalServer.start();
        host = new AppHost();
        // Points the JVM temp directory at the app's cache directory for the length of the test.
        System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
        // Called with the same arguments in tearDown, so each run starts and ends with the same
        // registration.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Every data source gets media info with a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // One entry, OLD marked CANCELLED, is saved as <screen>_cache.dat; ownFile is where
        // getFileStreamPath puts that file in the app's files directory.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setStatus(OLD, CacheItem.Status.CANCELLED);
        AudioCacheSaver.writeCacheFile(host.app, screenName + "_cache.dat", own);
        ownFile = host.app.getFileStreamPath(screenName + "_cache.dat");
        cache = host.service(AudioCacheService.class);

        // setup() takes the activity through create, start and resume before the list is read.
        screen = launchScreen(screenName).get();
        list = screen.findViewById(R.id.recycler);
        // The list is complete (an expanded playlist included) and the cache service connected.
        assertTrue(host.settle(() -> rowTitled("Local Radio") >= 0 && cache.isItemAvailable(OLD), 20000));
        // Looked up only after the settle above, because rowTitled sees only rows that have a view
        // holder; a -1 here makes the row helpers fail.
        row = rowTitled("Evening Tune");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpdir);
        // Also drops the media info provider set in launch.
        ShadowMediaPlayer.resetStaticState();
    }

    @Test
    public void ownCacheFileIsMergedAndTheRowMenuDownloadsAndDeletes() {
        // The merged entry keeps the status it had in the screen's own file.
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(OLD).status);
        // The screen's own file is removed once it has been merged.
        assertTrue(host.settle(() -> !ownFile.exists(), 5000));

        // Before any download the row offers groups 11, 12 and 14; group 12 caches the track
        // without playing it, unlike group 11 in the next test.
        assertEquals(Arrays.asList(11, 12, 14), cacheEntries());
        choose(12);
        assertTrue(host.settle(() -> cache.isCached(TRACK), 10000));
        File file = new File(cache.getCachedFilePath(TRACK));
        // The download goes to an audio_cache folder inside the app's cache directory.
        assertEquals(new File(host.app.getCacheDir(), "audio_cache"), file.getParentFile());
        assertTrue(file.exists());

        // Once the track is cached the offer changes to 15 and 19; 19 removes both the file and
        // the cache entry.
        assertEquals(Arrays.asList(15, 19), cacheEntries());
        choose(19);
        assertTrue(host.settle(() -> !file.exists() && !cache.isCached(TRACK), 10000));
    }

    @Test
    public void rowMenuDownloadsAndPlaysAndTheRowStatusFollowsThePlayer() {
        // Group 11 downloads the row's track and plays it, and the cache entry's status moves to
        // PLAYING.
        choose(11);
        assertTrue(host.settle(() -> cache.getCacheItem(TRACK).status == CacheItem.Status.PLAYING, 10000));
        AudioService player = host.service(AudioService.class);
        assertEquals(TRACK, player.getCurrentItem().uri);
        assertFalse("plays the downloaded file", player.isStreaming());

        // While the track plays the menu offers groups 16 to 19; 16 pauses the player, and the
        // entry's status follows to PAUSED.
        assertEquals(Arrays.asList(16, 17, 18, 19), cacheEntries());
        choose(16);
        assertTrue(host.settle(() -> cache.getCacheItem(TRACK).status == CacheItem.Status.PAUSED, 10000));
    }

    @Test
    public void rowMenuDownloadsAndPlaysWhileAnotherListPlays() throws Exception {
        // Opens a second screen: Audio592139 when this one is Audio592137, and Audio592137
        // otherwise, so the two always differ.
        ActivityController<? extends Activity> other =
            launchScreen(screenName.equals("Audio592137") ? "Audio592139" : "Audio592137");
        RecyclerView otherList = other.get().findViewById(R.id.recycler);
        // Waits for that screen's first row to be laid out, then clicks it to start "Morning
        // Chime" from its list.
        assertTrue(host.settle(() -> otherList.findViewHolderForAdapterPosition(0) != null, 10000));
        otherList.findViewHolderForAdapterPosition(0).itemView.performClick();
        AudioService player = host.service(AudioService.class);
        assertTrue(host.settle(() -> player.isPlaying() && "Morning Chime".equals(player.getTrackTitle()), 10000));
        // The other screen is paused and stopped but destroyed only at the end, so it is still
        // alive while this screen takes over the player.
        other.pause().stop();

        choose(11);
        assertTrue(host.settle(() -> player.isPlaying() && TRACK.equals(player.getCurrentItem().uri), 20000));
        // The player now holds this screen's playlist, whose id starts with the screen name and a
        // slash.
        assertTrue(player.getPlaylist().id.startsWith(screenName + "/"));
        TextView title = screen.findViewById(R.id.track_title);
        // This screen's title view shows the new track, and the playing row is marked activated.
        assertTrue(host.settle(() -> "Evening Tune".contentEquals(title.getText())
            && list.findViewHolderForAdapterPosition(row).itemView.isActivated(), 5000));
        other.destroy();
    }

    private ActivityController<? extends Activity> launchScreen(String name) throws ClassNotFoundException {
        // A launcher-style intent aimed at the class of that name in AppHost's package;
        // Class.forName throws ClassNotFoundException for an unknown name.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(host.app, AppHost.class.getPackage().getName() + "." + name);
        return Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    }

    private int rowTitled(String title) {
        // Only positions with a bound view holder can match, since
        // findViewHolderForAdapterPosition returns null for rows that are not laid out; no adapter
        // or no match gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && title.contentEquals(((TextView) holder.itemView.findViewById(R.id.title)).getText())) {
                return i;
            }
        }
        return -1;
    }

    // Long-presses the row and returns the context menu's dialog.
    private AlertDialog rowMenu() {
        // Fails the test if the long press is not handled; the idle lets posted work run so the
        // menu dialog is shown before it is read.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<Integer> cacheEntries() {
        AlertDialog menu = rowMenu();
        ListAdapter entries = menu.getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries below group 11 are not cache entries and are skipped; groups come back in
            // menu order, duplicates kept.
            int group = ((MenuItem) entries.getItem(i)).getGroupId();
            if (group >= 11) {
                groups.add(group);
            }
        }
        // Dismissed so the next rowMenu call reads a fresh dialog.
        menu.dismiss();
        return groups;
    }

    private void choose(int group) {
        AlertDialog menu = rowMenu();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Clicks the first entry of that group; a group the menu does not offer fails the
            // test.
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No menu entry of group " + group);
    }
}
