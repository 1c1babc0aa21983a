/*
 * Checks, for each of four screens started through its launcher entry, that the screen shows its
 * launcher label, track title, play control and expected rows, and that it keeps its list position
 * over a pause. For a screen with an expandable list, ManagerBroadcasts records the playlist
 * manager's broadcasts in order. Each one is tagged with whether the refresh action was expanded
 * when it arrived. The test walks the sequence not loaded, expanded, saved, saved again on stop,
 * then loaded on a second launch. launch resolves the launcher entry and records its label and the
 * toolbar's refresh item in fields that the broadcast callback and the assertions read.
 */
package com.melrilia.anittaapps.apv;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each screen opened from its launcher entry: what it shows, how an expandable list goes
 * through the screen's playlist manager, and the list position kept over a pause.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h330dp") // about one row of the list shows, so a position shows
public class ScreenListTest {

    /**
     * Each case is the screen name, the id of its expanded playlist or null, and the row titles
     * expected in order; the expandable cases list "Evening Tune" twice.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return asList(new Object[][] {
            {"Audio592135", "Audio592135/playlist_2", asList("Morning Chime", "Evening Tune", "Local Radio", "Evening Tune")},
            {"Audio592137", null, asList("Morning Chime", "Evening Tune", "Local Radio")},
            {"Audio592138", "Audio592138/playlist_4", asList("Morning Chime", "Local Radio", "Evening Tune", "Evening Tune")},
            {"Audio592139", null, asList("Morning Chime", "Evening Tune", "Local Radio")},
        });
    }

    private final String screen;
    /** The id of the expanded list; null for a screen whose list is not expandable. */
    private final String expandedId;
    /**
     * Compared as a whole list, so both order and repeated titles matter.
     */
    private final List<String> tracks;
    private LocalServer server;
    private AppHost host;
    private ManagerBroadcasts manager;
    /**
     * The toolbar's refresh item from the latest launch; the broadcast callback reads it at the
     * moment each broadcast is noted.
     */
    private MenuItem refresh;
    /**
     * The launcher entry's label from the latest launch, which the action bar title must equal.
     */
    private CharSequence label;

    public ScreenListTest(String screen, String expandedId, List<String> tracks) {
        this.screen = screen;
        this.expandedId = expandedId;
        this.tracks = tracks;
    }

    @Before
    public void startHost() throws Exception {
        server = LocalServer.start();
        host = new AppHost();
    }

    @After
    public void stopHost() {
        // Only opensOnItsPlaylist creates the manager, so it is still null after
        // keepsListPosition.
        if (manager != null) {
            manager.close();
        }
        server.close();
    }

    @Test
    public void opensOnItsPlaylist() throws Exception {
        ActivityController<? extends Activity> first = launch();
        // Registered after the screen's receiver, each broadcast is noted with the refresh
        // progress the screen shows once it has handled it.
        manager = new ManagerBroadcasts(host.app, screen,
            () -> refresh != null && refresh.isActionViewExpanded() ? " (refreshing)" : "");
        AppCompatActivity shown = (AppCompatActivity) first.get();
        assertEquals(label, shown.getSupportActionBar().getTitle());
        assertTrue(shown.findViewById(R.id.track_title).isShown());
        assertTrue(shown.findViewById(R.id.play).isShown());
        // A non-expandable screen's rows are checked without waiting; the expandable case waits on
        // broadcasts first.
        if (expandedId == null) {
            assertEquals(tracks, rows(shown)); // at once, no service has run
            first.pause().stop().destroy();
            return;
        }
        // The expandable list is stored as <screen>_playlist.json in the app's files directory.
        String file = screen + "_playlist.json";
        // Waits for at least three broadcasts, then requires exactly these three in this order;
        // only the first is noted while the refresh action is expanded.
        assertTrue(host.settle(() -> manager.heard.size() >= 3, 20000));
        assertEquals(asList("PLAYLIST_NOT_LOADED FILENAME=" + file + " STATUS=NOT_FOUND (refreshing)",
            "PLAYLIST_EXPANDED PLAYLIST_ID=" + expandedId,
            "PLAYLIST_SAVED FILENAME=" + file), manager.heard);
        assertEquals(tracks, rows(shown));
        assertTrue(new File(host.app.getFilesDir(), file).exists());

        first.pause().stop().destroy();
        assertTrue(host.settle(() -> manager.heard.size() == 4, 5000)); // saved again on stop
        // Cleared so the second launch's broadcasts are counted from zero.
        manager.heard.clear();
        ActivityController<? extends Activity> second = launch();
        assertTrue(host.settle(() -> manager.heard.size() >= 1, 20000));
        // The second launch loads the saved file and gets back the same playlist id, with the
        // refresh action not expanded.
        assertEquals("PLAYLIST_LOADED FILENAME=" + file + " PLAYLIST_ID=" + expandedId, manager.heard.get(0));
        assertEquals(tracks, rows(second.get()));
        second.pause().stop().destroy();
    }

    @Test
    public void keepsListPosition() throws Exception {
        ActivityController<? extends Activity> first = launch();
        RecyclerView list = first.get().findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Waits until every expected row is in the adapter before scrolling.
        assertTrue(host.settle(() -> rows(first.get()).size() == tracks.size(), 20000));
        // With about one row fitting on the screen, scrolling to the last row moves the first
        // fully visible position off zero.
        list.scrollToPosition(tracks.size() - 1);
        assertTrue(host.settle(() -> layout.findFirstCompletelyVisibleItemPosition() > 0, 5000));
        int position = layout.findFirstCompletelyVisibleItemPosition();
        // Pausing stores the first fully visible position under listIndex in the activity's
        // preferences; reading the -1 default would mean nothing was stored.
        first.pause();
        assertEquals(position, first.get().getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        first.stop().destroy();

        ActivityController<? extends Activity> second = launch();
        LinearLayoutManager restored = (LinearLayoutManager)
            ((RecyclerView) second.get().findViewById(R.id.recycler)).getLayoutManager();
        // The wait's result is not asserted; the assertEquals below reports both positions if the
        // restore did not happen.
        host.settle(() -> rows(second.get()).size() == tracks.size()
            && restored.findFirstCompletelyVisibleItemPosition() == position, 20000);
        assertEquals(position, restored.findFirstCompletelyVisibleItemPosition());
        second.pause().stop().destroy();
    }

    /** Starts the screen the way the launcher does, from its manifest entry. */
    private ActivityController<? extends Activity> launch() throws Exception {
        // Resolves launcher activities of this package only, and picks the one whose class is the
        // screen in the test's package.
        PackageManager packages = host.app.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(host.app.getPackageName());
        for (ResolveInfo entry : packages.queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(getClass().getPackage().getName() + "." + screen)) {
                label = entry.loadLabel(packages);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class),
                    new Intent(main).setClassName(host.app, entry.activityInfo.name)).setup();
                Toolbar toolbar = controller.get().findViewById(R.id.action_bar);
                refresh = toolbar.getMenu().findItem(R.id.refresh);
                return controller;
            }
        }
        // Reached only when no launcher entry names the screen's class.
        throw new AssertionError("No launcher entry for " + screen);
    }

    /** The title each row of the screen's list shows, bound in the screen's row layout. */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        // A missing adapter yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so rows off screen are read
            // too, not just the laid-out children.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
