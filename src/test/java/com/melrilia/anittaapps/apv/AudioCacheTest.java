/*
 * Exercises AudioCacheService through started intents and direct calls against the loopback
 * LocalServer, then tests AudioCacheMap on its own. setUp starts the server and a fresh AppHost
 * and points java.io.tmpdir into the app's cache directory. It also records every status extra or
 * action suffix the service broadcasts into heard, which tests wait on through host.settle.
 * tearDown closes the server, registers null for the map file again, restores tmpdir and resets
 * ShadowMediaPlayer, so no state reaches the next test.
 */
package com.melrilia.anittaapps.apv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AudioCacheService by its intents and binder, with the loopback server: download, download and
 * play, cancel, delete, saving and loading its map; then the rules of AudioCacheMap.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action, broadcast and extra name used here starts with this prefix.
     */
    private static final String P = "com.melrilia.anittaapps.apv.";
    private static final String TRACK = LocalServer.BASE + "/audio/evening.ogg";

    /**
     * Saved before setUp overrides the property, so tearDown can put it back.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    /**
     * A copy-on-write list lets settle conditions iterate it while the receiver appends.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private LocalServer server;
    private AppHost host;
    private AudioCacheService cache;
    private File cacheDir;


    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        host = new AppHost();
        // Temporary files made during a test go under the app's cache directory instead of the
        // machine's.
        System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
        cacheDir = new File(host.app.getCacheDir(), "audio_cache");
        // Runs before the service is created; the same call appears in tearDown and before the
        // second AppHost in the save-and-load test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = host.service(AudioCacheService.class);
        // One filter takes the downloader's PROGRESS broadcast and each AudioCache broadcast.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // A filter matches only if it holds every category an intent carries, so broadcasts tagged
        // DEFAULT still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A STATUS extra is recorded as is; otherwise the action's last part is kept, so
                // "...AudioCache.broadcast.SAVED" becomes SAVED.
                String status = intent.getStringExtra(P + "extra.STATUS");
                String action = intent.getAction();
                heard.add(status != null ? status : action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpdir);
        // Drops the media info provider set by the play test.
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Builds an explicit intent for the named service action, with the URI in FROM_URI.
     */
    private Intent action(String name, String uri) {
        return new Intent(P + "AudioCache.action." + name, null, host.app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Starts a download, fails the test unless the item is cached within 10 s, and returns the
     * file the map points at.
     */
    private File downloaded(String uri) {
        host.app.startService(action("DOWNLOAD", uri));
        assertTrue(host.settle(() -> cache.isCached(uri), 10000));
        return new File(cache.getCachedFilePath(uri));
    }

    @Test
    public void downloadStoresTheTrackInTheCacheDirectoryOnce() throws Exception {
        cache.selectCacheFile("audio_cache.dat");
        File file = downloaded(TRACK);
        assertTrue(host.settle(() -> heard.contains("DOWNLOADED"), 5000));
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList("QUEUED", "DOWNLOADING", "PROGRESS")));
        assertEquals(cacheDir, file.getParentFile());
        assertArrayEquals(LocalServer.readResource("/chime.ogg"), Files.readAllBytes(file.toPath()));

        // A second request for the same URI must answer ALREADY_IN_CACHE without fetching again,
        // so the server counts exactly one hit.
        host.app.startService(action("DOWNLOAD", TRACK));
        assertTrue(host.settle(() -> heard.contains("ALREADY_IN_CACHE"), 5000));
        assertEquals(1, server.hits("/audio/evening.ogg"));
        assertTrue("no download, no foreground", shadowOf(cache).isForegroundStopped());

        // After the clear, a SAVED entry can only come from the /stream download, which was
        // started without any SAVE_CACHE intent.
        heard.clear();
        downloaded(LocalServer.BASE + "/stream");
        assertTrue("the next download's map is saved on its own", host.settle(() -> heard.contains("SAVED"), 5000));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAndFailedAnswersEndInErrorAndLeaveNoFile() {
        // One URI is an HTML page served under an .ogg path, and the other is gone.ogg, which gets
        // no answer here; both must end in ERROR.
        server.answer("/audio/login.ogg", "text/html; charset=UTF-8", "<html><body>Sign in</body></html>");
        for (String uri : new String[] {LocalServer.BASE + "/audio/login.ogg", LocalServer.BASE + "/audio/gone.ogg"}) {
            host.app.startService(action("DOWNLOAD", uri));
            assertTrue(uri, host.settle(() -> cache.getCacheItem(uri).status == CacheItem.Status.ERROR, 10000));
            assertFalse(cache.isCached(uri));
        }
        // Neither failure may leave a partial file behind.
        assertEquals(0, cacheDir.list().length);
    }

    @Test
    public void cancelStopsTheDownload() {
        String uri = LocalServer.BASE + "/audio/long.ogg";
        // 16 << 20 is 16,777,216 zero bytes, enough that a cancel issued at once lands before the
        // transfer ends.
        server.answers.put("/audio/long.ogg", new LocalServer.Answer(200, "audio/ogg", new byte[16 << 20]));
        // Direct calls, not intents, so no looper or started-service run happens between the start
        // and the cancel.
        cache.downloadFileSimple(uri);
        cache.cancelDownload(uri);
        assertTrue(host.settle(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED, 10000));
        assertFalse(cache.isCached(uri));
        assertEquals(0, cacheDir.list().length);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        // Every source reports a 60000 ms duration and no preparation delay, so the player can
        // reach Playing without decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        cache.selectCacheFile("audio_cache.dat");
        Playlist list = new Playlist("cache", "Cache");
        list.add(new AudioItem(TRACK, "Evening Tune", "", AudioItem.Source.REMOTE));
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(list);
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 0);
        // The PendingIntent wraps the PLAY intent for index 0; AppHost's runStartedServices
        // delivers it to AudioService once the cache sends it.
        host.app.startService(action("DOWNLOAD", TRACK).putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)));

        assertTrue(host.settle(() -> player.getState() == AudioService.PlayerState.Playing, 10000));
        assertEquals(TRACK, player.getCurrentItem().uri);
        // isStreaming false means the player opened the cached file, not the remote address.
        assertFalse("plays the downloaded file", player.isStreaming());
    }

    @Test
    public void deleteRemovesTheFileAndItsMark() {
        File file = downloaded(TRACK);
        host.app.startService(action("DELETE", TRACK));
        assertTrue(host.settle(() -> heard.contains("DELETED"), 5000));
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void cacheMapIsSavedToItsFileAndLoadedFromIt() throws Exception {
        cache.selectCacheFile("audio_cache.dat");
        File file = downloaded(TRACK);
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        assertTrue(host.settle(() -> heard.contains("SAVED"), 5000));

        // Clearing the registration and building a new AppHost gives a new service instance, so
        // the checks read what that instance loads from audio_cache.dat.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AppHost next = new AppHost();
        AudioCacheService loaded = next.service(AudioCacheService.class);
        loaded.selectCacheFile("audio_cache.dat");
        assertTrue(next.settle(() -> loaded.isCached(TRACK), 5000));
        assertEquals(file.getPath(), loaded.getCachedFilePath(TRACK));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getCacheItem(TRACK).status);
    }

    @Test
    public void trackDownloadedBeforeAnyMapFileStaysCachedInTheFileSelectedFirst() {
        // Here the download finishes before any map file is selected.
        downloaded(TRACK);
        cache.selectCacheFile("audio_cache.dat");
        // Lets the work started by the selection finish before the check.
        host.settle(500);
        assertTrue(cache.isCached(TRACK));
    }

    @Test
    public void mergeCopiesTheOtherMapsItemsOverThisOnes() {
        AudioCacheMap shared = new AudioCacheMap(10, null);
        AudioCacheMap own = new AudioCacheMap(10, null);
        shared.setStatus("a", CacheItem.Status.READY);
        shared.setStatus("b", CacheItem.Status.STOPPED);
        own.setStatus("a", CacheItem.Status.DOWNLOADED);
        own.setDownloaded("a", true);
        own.setStatus("c", CacheItem.Status.ERROR);
        // Expected after the merge: "a" takes own's DOWNLOADED and cached mark, "b" keeps shared's
        // STOPPED, and "c" arrives with ERROR.
        shared.merge(own);
        assertEquals(CacheItem.Status.DOWNLOADED, shared.getStatus("a"));
        assertTrue(shared.isCached("a"));
        assertEquals(CacheItem.Status.STOPPED, shared.getStatus("b"));
        assertEquals(CacheItem.Status.ERROR, shared.getStatus("c"));
        // Changing own afterwards must not reach shared.
        own.setDownloaded("a", false);
        assertTrue("merged items are copies", shared.isCached("a"));
    }

    @Test
    public void mapOverCapacityDropsItsOldestIdleItemsAndTheirFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map has capacity 2, and its listener logs each removal as uri:result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + ":" + result));
        cacheDir.mkdirs();
        File file = new File(cacheDir, "a.ogg");
        assertTrue(file.createNewFile());
        map.setFilePath("a", "a.ogg");
        map.setDownloaded("a", true);
        // With "a" cached and idle and "b" downloading, adding "c" makes three items. The oldest
        // idle one, "a", is removed with its file.
        map.setStatus("b", CacheItem.Status.DOWNLOADING);
        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a:true"), deleted);

        // A download in progress stays; so does the item just set.
        map.setStatus("d", CacheItem.Status.QUEUED);
        // With "b", "c" and "d" present, "c" is the only item left to remove.
        assertTrue(map.hasItem("b"));
        assertFalse(map.hasItem("c"));
        assertTrue(map.hasItem("d"));
    }

    @Test
    public void cachedFilePathResolvesItemsAndPathsInTheCacheDirectory() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("http://x/a.ogg", "a.ogg");
        map.setStatus("http://x/b.ogg", CacheItem.Status.QUEUED);
        // A stored relative path resolves under cacheDir.
        assertEquals(new File(cacheDir, "a.ogg").getPath(), map.getCachedFilePath("http://x/a.ogg"));
        // A bare name with no item also resolves under cacheDir.
        assertEquals(new File(cacheDir, "c.ogg").getPath(), map.getCachedFilePath("c.ogg"));
        // An absolute path comes back unchanged.
        assertEquals("/sdcard/d.ogg", map.getCachedFilePath("/sdcard/d.ogg"));
        // An item with no path, and an empty string, both give "".
        assertEquals("", map.getCachedFilePath("http://x/b.ogg"));
        assertEquals("", map.getCachedFilePath(""));
    }
}
