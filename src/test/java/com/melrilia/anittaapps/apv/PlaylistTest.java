/*
 * Checks Playlist on its own, without managers or services. It covers where advance and previous
 * move the current index under each repeat and shuffle mode, and that PlaylistLoader reads back
 * what it wrote or flags a broken or missing file. It also checks that PlaylistExpander replaces
 * an M3U entry with the tracks it lists, or yields null when the fetch fails. tracks() builds
 * lists whose items point at the local test server, and describe() flattens each item into one
 * comparable string.
 */
package com.melrilia.anittaapps.apv;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.melrilia.anittaapps.apv.Playlist.AdvanceReason;
import com.melrilia.anittaapps.apv.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The rules of the playlist model the screens, the player and the managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void repeatModeDecidesWhereTheCursorGoes() {
        Playlist list = tracks(3);
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex()); // from no track to the first
        list.setCurrentIndex(2);

        // OFF is the mode where COMPLETED and MANUAL differ at the end of the list. previous wraps
        // the other way, from 0 to 2.
        list.repeatMode = RepeatMode.OFF;
        assertFalse(list.advance(AdvanceReason.COMPLETED)); // the last one ended: stop there
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(AdvanceReason.MANUAL)); // the user goes on: wrap
        assertEquals(0, list.getCurrentIndex());
        list.previous(); // and back over the first
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK repeats only on COMPLETED; a MANUAL advance still moves on, here from 2 round
        // to 0.
        list.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex()); // played again
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // ALL_TRACKS wraps even on COMPLETED, from index 2 back to 0.
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        Playlist list = tracks(6);
        // shuffle() builds the play order. Each COMPLETED advance then follows it until advance
        // returns false after the sixth track.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<Integer> played = new ArrayList<>();
        while (list.advance(AdvanceReason.COMPLETED)) {
            played.add(list.getCurrentIndex());
            // Stops the loop if the play order wraps instead of ending, which would otherwise run
            // forever.
            assertTrue("the play order goes round", played.size() <= 6);
        }
        assertEquals(new HashSet<>(asList(0, 1, 2, 3, 4, 5)), new HashSet<>(played));
        // From the last track played, previous steps back to the fifth, played.get(4), so previous
        // walks the shuffled order rather than the index order.
        list.previous();
        assertEquals(played.get(4), (Integer) list.getCurrentIndex()); // back in the same order
    }

    @Test
    public void loaderReadsBackWhatItSaved() throws Exception {
        // Shuffle, repeat and current index are set away from their defaults so the round trip
        // shows each one is stored.
        Playlist list = tracks(4);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // before brackets the save: the stored lastModified must fall between it and the moment
        // after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        assertTrue(loader.lastModified >= before && loader.lastModified <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.isSameAs(list));
        assertEquals(list.title, read.title);
        assertTrue(read.hasSameOrder(list));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, read.repeatMode);
        // Item 3 is the LIVE one tracks() makes, so its source surviving shows sources are stored
        // per item.
        assertEquals(AudioItem.Source.LIVE, read.getItem(3).source);

        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // JSON cut off inside the tracks array: load returns normally and hasFailed reports
            // the problem, whereas a missing file throws.
            out.write("{\"lastModified\": 1, \"tracks\": [".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(context, "bad.json");
        assertTrue(bad.hasFailed());
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail("a missing file loaded");
        } catch (FileNotFoundException expected) {
            // The managers report it as NOT_FOUND.
        }
    }

    @Test
    public void expanderPutsTheM3uTracksInTheEntrysPlace() throws Exception {
        // Three parallel arrays with one entry each per track. The middle entry is typed playlist,
        // so its URL is fetched as M3U.
        String[] titles = {"Morning Chime", "Radio", "Evening Tune"};
        String[] descriptions = {"chime", "station", "tune"};
        String[] types = {"asset", "playlist", "remote"};
        try (LocalServer server = LocalServer.start()) {
            Playlist expanded = new Playlist.PlaylistExpander("id", "Title").expand(
                new String[] {"chime.ogg", LocalServer.BASE + "/playlists/radio.m3u", LocalServer.BASE + "/audio/x.ogg"},
                titles, descriptions, types).build();
            // Both M3U tracks take the middle entry's description, station, while the last entry
            // keeps its own title and description.
            assertEquals(asList(
                "ASSET chime.ogg Morning Chime chime",
                "LIVE " + LocalServer.BASE + "/stream Local Radio station",
                "REMOTE " + LocalServer.BASE + "/audio/evening.ogg Evening Tune station", // relative address
                "REMOTE " + LocalServer.BASE + "/audio/x.ogg Evening Tune tune"), describe(expanded));
        }

        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves a port nothing
        // listens on, so the fetch is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Playlist.PlaylistExpander down = new Playlist.PlaylistExpander("id", "Title").expand(
            new String[] {"chime.ogg", "http://127.0.0.1:" + closedPort + "/playlists/radio.m3u", "x"},
            titles, descriptions, types);
        // A failed fetch makes build return null, and the expander is no longer running
        // afterwards.
        assertNull(down.build());
        assertFalse(down.isRunning());
    }

    private static Playlist tracks(int count) {
        // Index 3 is LIVE and all others are REMOTE; the loader test relies on that.
        Playlist list = new Playlist("list", "List");
        for (int i = 0; i < count; i++) {
            list.add(new AudioItem(LocalServer.BASE + "/audio/" + i + ".ogg", "Track " + i, "",
                i == 3 ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
        }
        return list;
    }

    private static List<String> describe(Playlist list) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            lines.add(item.source + " " + item.uri + " " + item.title + " " + item.description);
        }
        return lines;
    }
}
