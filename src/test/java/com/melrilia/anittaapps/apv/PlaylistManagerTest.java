/*
 * Runs the same checks against each of six playlist managers, which are services driven by
 * explicit intents. Each test hands a manager a playlist through its static setter and starts one
 * or more requests. It then waits on the broadcasts a ManagerBroadcasts listener collects as
 * strings of the form "ACTION KEY=VALUE". Finally it reads the STATUS the manager wrote to its own
 * preferences file and the playlist its static getter returns. The manager's name fixes its action
 * prefix, its class and its preferences name, so one more row in managers() covers one more
 * manager.
 */
package com.melrilia.anittaapps.apv;

import static com.melrilia.anittaapps.apv.ManagerBroadcasts.EXTRA;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The six playlist managers, started by intent: LOAD, EXPAND, SAVE and CANCEL, the status each
 * keeps in its preferences and the broadcasts it sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each row is the manager's name followed by a setter and a getter for the playlist it works
     * on. The rows differ only in which static pair they use, so the test bodies stay the same for
     * all six.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return asList(new Object[][] {
            {"Audio592135", hand(Audio592135_PlaylistManager::setCurrentPlaylist),
                current(Audio592135_PlaylistManager::getCurrentPlaylist)},
            {"Audio592137", hand(Audio592137_PlaylistManager::setCurrentPlaylist),
                current(Audio592137_PlaylistManager::getCurrentPlaylist)},
            {"Audio592138", hand(Audio592138_PlaylistManager::setLastPlaylist),
                current(Audio592138_PlaylistManager::getLastPlaylist)},
            {"Audio592139", hand(Audio592139_PlaylistManager::setCurrentPlaylist),
                current(Audio592139_PlaylistManager::getCurrentPlaylist)},
            {"Audio592133", hand(Audio592133_PlaylistManager::setCurrentPlaylist),
                current(Audio592133_PlaylistManager::getCurrentPlaylist)},
            {"Audioplayer_1621554523_7d2965aa33", hand(Audioplayer_1621554523_7d2965aa33_PlaylistManager::setSharedPlaylist),
                current(Audioplayer_1621554523_7d2965aa33_PlaylistManager::getSharedPlaylist)},
        });
    }

    /**
     * Identity wrapper: a method reference needs a functional-interface target type, and an
     * Object[] element gives it none, so passing it through here fixes its type as
     * Consumer<Playlist>.
     */
    private static Consumer<Playlist> hand(Consumer<Playlist> setter) {
        return setter;
    }

    /**
     * Same role as hand(), giving the getter the type Supplier<Playlist>.
     */
    private static Supplier<Playlist> current(Supplier<Playlist> getter) {
        return getter;
    }

    /**
     * Titles that EXPAND of Audio592135's track arrays should produce, in order, once the M3U
     * entry has been replaced by its tracks. The duplicate Evening Tune is expected. The manager's
     * playlist, the saved file and the service's playlist are all checked against this list.
     */
    private static final List<String> EXPANDED_TITLES =
        asList("Morning Chime", "Evening Tune", "Local Radio", "Evening Tune");

    /** The manager's name: the part before ".PlaylistManager" in its actions. */
    private final String name;
    /** Hands the manager the playlist EXPAND and SAVE work on. */
    private final Consumer<Playlist> hand;
    /**
     * Reads back the playlist a LOAD or EXPAND left in the manager.
     */
    private final Supplier<Playlist> current;
    private AppHost host;
    private ManagerBroadcasts heard;

    public PlaylistManagerTest(String name, Consumer<Playlist> hand, Supplier<Playlist> current) {
        this.name = name;
        this.hand = hand;
        this.current = current;
    }

    @Before
    public void listen() {
        // Made fresh before each test and closed after it, so broadcasts from one test cannot
        // reach another.
        host = new AppHost();
        heard = new ManagerBroadcasts(host.app, name, () -> "");
    }

    @After
    public void stopListening() {
        heard.close();
    }

    @Test
    public void savesAndLoadsItsFile() throws Exception {
        // One asset track and one live stream, so the save and load round trip covers both
        // sources.
        Playlist saved = new Playlist("list-1", "Saved");
        saved.add(new AudioItem("chime.ogg", "Morning Chime", "", AudioItem.Source.ASSET));
        saved.add(new AudioItem(LocalServer.BASE + "/stream", "Local Radio", "", AudioItem.Source.LIVE));
        hand.accept(saved);
        assertEquals(singletonList("PLAYLIST_SAVED FILENAME=list.json"), run(1, intent("SAVE", "list.json")));
        assertEquals("SAVED", status());

        // Clearing the manager first means the playlist read back below can only have come from
        // the file.
        hand.accept(null);
        assertEquals(singletonList("PLAYLIST_LOADED FILENAME=list.json PLAYLIST_ID=list-1"),
            run(1, intent("LOAD", "list.json"))); // the default max age is a day
        assertEquals("FRESH", status());
        assertTrue(current.get().hasSameOrder(saved));

        // 25 hours moves the stored lastModified just past the one-day default, so the same LOAD
        // now reports STALE.
        age("list.json", 25 * 60 * 60 * 1000L);
        assertEquals(singletonList("PLAYLIST_NOT_LOADED FILENAME=list.json STATUS=STALE"),
            run(1, intent("LOAD", "list.json")));
        assertEquals("STALE", status());
        // The same 25-hour-old file that was just refused loads once MAX_AGE is 0.
        assertEquals(singletonList("PLAYLIST_LOADED FILENAME=list.json PLAYLIST_ID=list-1"),
            run(1, intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L))); // any age

        assertEquals(singletonList("PLAYLIST_NOT_LOADED FILENAME=none.json STATUS=NOT_FOUND"),
            run(1, intent("LOAD", "none.json")));
        assertEquals("NOT_FOUND", status());

        // A file that exists but is not JSON takes the ERROR_LOADING path, while the missing
        // none.json above gives NOT_FOUND.
        Files.write(new File(host.app.getFilesDir(), "notes.json").toPath(), "no list".getBytes(StandardCharsets.UTF_8));
        assertEquals(singletonList("PLAYLIST_NOT_LOADED FILENAME=notes.json STATUS=ERROR_LOADING"),
            run(1, intent("LOAD", "notes.json")));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void expandsThePlaylistHandedToIt() throws Exception {
        // The service holds the list, with Morning Chime in the player.
        Playlist held = new Playlist("list-2", "Expanded");
        held.add(new AudioItem("chime.ogg", "Morning Chime", "", AudioItem.Source.ASSET));
        // The service holds a list with the same id, list-2, so the last assert can check that the
        // expansion also reaches the list the service holds.
        host.service(AudioService.class).setPlaylist(held);
        try (LocalServer server = LocalServer.start()) {
            // The manager gets an empty list with that id. With SAVE_AFTER_EXPANDING, EXPAND sends
            // two broadcasts: EXPANDED, then SAVED.
            hand.accept(new Playlist("list-2", "Expanded"));
            assertEquals(asList("PLAYLIST_EXPANDED PLAYLIST_ID=list-2", "PLAYLIST_SAVED FILENAME=expanded.json"),
                run(2, expand("expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
            assertEquals(EXPANDED_TITLES, titles(current.get()));
            assertEquals("SAVED", status());
            // A separate loader reads expanded.json to show that the file itself holds the
            // expanded tracks, not only the manager's memory.
            Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
            file.load(host.app, "expanded.json");
            assertEquals(EXPANDED_TITLES, titles(file.readPlaylist(host.app)));
        }
        assertEquals(EXPANDED_TITLES, titles(host.service(AudioService.class).getPlaylist()));
    }

    @Test
    public void reportsWhatCannotBeExpanded() throws Exception {
        // With no playlist handed over, the ERROR broadcast carries no PLAYLIST_ID.
        hand.accept(null);
        assertEquals(singletonList("ERROR STATUS=ERROR_EXPANDING"), run(1, expand("expanded.json")));

        try (LocalServer server = LocalServer.start()) {
            // Without an answer for the M3U path, EXPAND fails. No file is written even though a
            // save after expanding was asked for.
            server.answers.remove("/playlists/radio.m3u");
            hand.accept(new Playlist("list-3", "Unreachable"));
            assertEquals(singletonList("ERROR PLAYLIST_ID=list-3 STATUS=ERROR_EXPANDING"),
                run(1, expand("expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
            assertEquals("ERROR_EXPANDING", status());
            assertFalse(new File(host.app.getFilesDir(), "expanded.json").exists());
        }
    }

    @Test
    public void cancelStopsTheRunningExpansion() throws Exception {
        // A server that answers the playlist's request only after the cancel.
        try (ServerSocket slow = new ServerSocket(LocalServer.PORT, 50, InetAddress.getLoopbackAddress())) {
            // The 10-second timeout keeps accept() from blocking the test for good if the manager
            // never connects.
            slow.setSoTimeout(10000);
            hand.accept(new Playlist("list-4", "Cancelled"));
            // Started directly rather than through run(): the expansion cannot finish until this
            // test answers the socket, so run() would wait out its whole limit.
            host.app.startService(expand("expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            host.runStartedServices();
            // accept() returning means the expander is mid-request, so the CANCEL below lands
            // while the expansion is running.
            try (Socket request = slow.accept()) {
                host.app.startService(intent("CANCEL", null));
                host.runStartedServices();
                // The M3U is sent only after the cancel has been handled, so a valid answer that
                // arrives late must still end in CANCELLED_EXPANDING.
                try (OutputStream out = request.getOutputStream()) {
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-mpegurl\r\n\r\n#EXTM3U\n"
                        + "#EXTINF:-1,Local Radio\n/stream\n").getBytes(StandardCharsets.UTF_8));
                }
                assertTrue(host.settle(() -> heard.heard.size() >= 1, 20000));
            }
        }
        // Exactly one broadcast, the cancel error, and no saved file, although
        // SAVE_AFTER_EXPANDING was set.
        assertEquals(singletonList("ERROR PLAYLIST_ID=list-4 STATUS=CANCELLED_EXPANDING"), heard.heard);
        assertEquals("CANCELLED_EXPANDING", status());
        assertFalse(new File(host.app.getFilesDir(), "expanded.json").exists());
        // The request after a cancel, while the service has not stopped yet, is cancelled too.
        assertEquals(singletonList("ERROR FILENAME=list.json STATUS=CANCELLED_LOADING"),
            run(1, intent("LOAD", "list.json")));
        assertEquals(singletonList("ERROR PLAYLIST_ID=list-4 STATUS=CANCELLED_EXPANDING"),
            run(1, expand("expanded.json")));
        assertEquals("CANCELLED_EXPANDING", status());
    }

    /**
     * Builds an explicit intent to <name>_PlaylistManager in this package. For example,
     * Audio592135 with LOAD gives the action
     * com.melrilia.anittaapps.apv.Audio592135.PlaylistManager.action.LOAD. A null filename, as for
     * CANCEL, adds no FILENAME extra.
     */
    private Intent intent(String action, String filename) throws ClassNotFoundException {
        Intent intent = new Intent("com.melrilia.anittaapps.apv." + name + ".PlaylistManager.action." + action,
            null, host.app, Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager"));
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** EXPAND of the tracks of Audio592135's arrays, one of them the local server's M3U file. */
    private Intent expand(String filename) throws ClassNotFoundException {
        return intent("EXPAND", filename)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio592135_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio592135_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio592135_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio592135_track_types);
    }

    /** Starts the request and gives back the broadcasts, once there are so many and it rests. */
    private List<String> run(int broadcasts, Intent request) {
        // Clearing first makes the count refer to this request only.
        heard.heard.clear();
        host.app.startService(request);
        // The first wait needs both the expected count and a status past LOADING, EXPANDING and
        // SAVING, for up to 20 seconds. The second, up to 100 ms, gives any extra broadcast time
        // to arrive, so the tests' exact-list comparisons would catch it.
        host.settle(() -> heard.heard.size() >= broadcasts
            && !asList("LOADING", "EXPANDING", "SAVING").contains(status()), 20000);
        host.settle(() -> heard.heard.size() > broadcasts, 100);
        return new ArrayList<>(heard.heard);
    }

    private String status() {
        // Each manager keeps STATUS in a preferences file named after its action prefix; UNKNOWN
        // means no status has been written yet.
        return host.app.getSharedPreferences("com.melrilia.anittaapps.apv." + name + ".PlaylistManager",
            Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN");
    }

    /** Makes the saved file older by the time given. */
    private void age(String filename, long millis) throws Exception {
        // Only the lastModified value inside the JSON moves back. Rewriting the file resets its
        // file-system time to now, yet LOAD still reports STALE, so the stored value is what
        // decides.
        File file = new File(host.app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("lastModified", json.getLong("lastModified") - millis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Item titles in list order with repeats kept, so both order and duplicates count in the
     * comparisons.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }
}
