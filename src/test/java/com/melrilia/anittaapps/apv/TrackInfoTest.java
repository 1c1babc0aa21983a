/*
 * Opens Track info from a row's long-press menu on each of four screens and checks which sections
 * of the info dialog show and what they say. Each lookup shows a managed loading dialog (id 3) and
 * then a managed info dialog (id 2). infoDialog waits for the info dialog and checks that no
 * progress dialog is still showing. Live stream status comes from the local server's /7.html
 * answer, and file tags come from ShadowMediaMetadataRetriever entries set per data source. Tests
 * that swap in a holding executor for ShadowPausedAsyncTask keep lookups pending, so rotation or
 * cancellation can happen before the result is delivered.
 */
package com.melrilia.anittaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Track info (row context menu) on each of the four screens, launched from its launcher entry
 * with the local server up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Dialog ids the screen passes to showDialog; managedDialog looks dialogs up by these.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING = 3;
    /**
     * Expected status text for the stream's first lookup, used by two tests.
     */
    private static final String STATUS = "Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
        + "Max listeners: 100\nBitrate: 128 kbps";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio592135"}, {"Audio592137"}, {"Audio592138"}, {"Audio592139"}});
    }

    private final String screen;
    private LocalServer server;
    private AppHost host;
    private ActivityController<? extends Activity> controller;

    public TrackInfoTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        server = LocalServer.start();
        host = new AppHost();
        Class<? extends Activity> screenClass =
            Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(host.app, screenClass.getName());
        controller = Robolectric.buildActivity(screenClass, main).setup();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void liveStreamShowsSongTitleAndStatusOfEachLookup() {
        // The title section joins the row title and the current song with a blank line; the artist
        // section stays hidden for a stream.
        askTrackInfo("Local Radio");
        Dialog info = infoDialog();
        assertEquals("Local Radio\n\nEvening News", shown(info, R.id.title_text));
        assertEquals(STATUS, shown(info, R.id.shoutcast_text));
        assertNull(shown(info, R.id.artist_text));
        // button1 is the dialog's positive button.
        info.findViewById(android.R.id.button1).performClick();
        // Read against the assertions below, this body gives listeners 7, peak 9, max 50, unique
        // 4, bitrate 64 and song Night Jazz; the second ask shows them, so each ask runs its own
        // lookup.
        server.answer("/7.html", "text/html", "<html><body>7,0,9,50,4,64,Night Jazz</body></html>");
        askTrackInfo("Local Radio");
        info = infoDialog();
        assertEquals("Local Radio\n\nNight Jazz", shown(info, R.id.title_text));
        assertEquals("Stream is offline\nListeners: 7 (4 unique)\nPeak listeners: 9\nMax listeners: 50\n"
            + "Bitrate: 64 kbps", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void silentStreamShowsItsOwnInfoAndIsNotAskedAgain() {
        // With no answer for /7.html, the stream falls back to its own title and description with
        // the status section hidden.
        server.answers.remove("/7.html");
        for (int i = 0; i < 2; i++) {
            askTrackInfo("Local Radio");
            Dialog info = infoDialog();
            assertEquals("Local Radio", shown(info, R.id.title_text));
            assertEquals(item("Local Radio").description, shown(info, R.id.description_text));
            assertNull(shown(info, R.id.shoutcast_text));
            info.findViewById(android.R.id.button1).performClick();
        }
        // Two asks make one request, so the stream is not asked again after a failed lookup.
        assertEquals(1, server.hits("/7.html"));
    }

    @Test
    public void assetTrackThenRemoteFileShowEachItsTags() {
        // Every file-descriptor source maps to the data source named "asset", so tags registered
        // under that name reach an asset opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag(DataSource.toDataSource("asset"), "Morning Chime", "Bell Choir", "Mornings", "2001");
        askTrackInfo("Morning Chime");
        Dialog info = infoDialog();
        // Title, artist, album and year come from the tags; the description is the item's own.
        assertEquals(Arrays.asList("Morning Chime", "Bell Choir", "Mornings", "2001",
            "A short chime shipped with the app."), fields(info));
        info.findViewById(android.R.id.button1).performClick();
        AudioItem remote = item("Evening Tune");
        // A remote file's tags are keyed by its uri.
        tag(DataSource.toDataSource(remote.uri), "Evening Tune", "Dusk Band", "Evenings", "2002");
        askTrackInfo("Evening Tune");
        assertEquals(Arrays.asList("Evening Tune", "Dusk Band", "Evenings", "2002", remote.description),
            fields(infoDialog()));
    }

    @Test
    public void missingAssetShowsItsOwnInfo() {
        // Sets the uri on the adapter's item for this row to a name with no asset behind it.
        item("Morning Chime").uri = "missing.ogg";
        askTrackInfo("Morning Chime");
        Dialog info = infoDialog();
        // Only the title and description show, and no loading dialog remains registered.
        assertEquals(Arrays.asList("Morning Chime", null, null, null, "A short chime shipped with the app."),
            fields(info));
        assertNull(managedDialog(DIALOG_LOADING));
    }

    @Test
    public void rotatingKeepsTheOpenDialog() {
        askTrackInfo("Local Radio");
        ScrollView scroll = infoDialog().findViewById(R.id.scrollview);
        // Scrolled before rotating so the restored dialog can be checked for the same offset.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        rotate();
        Dialog info = infoDialog();
        assertEquals("Local Radio\n\nEvening News", shown(info, R.id.title_text));
        assertEquals(STATUS, shown(info, R.id.shoutcast_text));
        // The restored scroll offset is checked only after the main looper has idled.
        idle();
        assertEquals(40, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void rotatingWhileLoadingKeepsTheLookupGoing() {
        // Async tasks are queued in held instead of being run, so the lookup is still pending
        // across the rotation.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        askTrackInfo("Local Radio");
        rotate();
        assertTrue(managedDialog(DIALOG_LOADING).isShowing());
        // Running the held work after the rotation still fills the dialog shown by the recreated
        // screen.
        held.forEach(Runnable::run);
        assertEquals("Local Radio\n\nEvening News", shown(infoDialog(), R.id.title_text));
    }

    @Test
    public void rotatingWhileLoadingAnAssetsInfoKeepsTheLookupGoing() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        askTrackInfo("Morning Chime");
        rotate();
        assertTrue(managedDialog(DIALOG_LOADING).isShowing());
        held.forEach(Runnable::run);
        // The asset lookup survives rotation the same way and shows the row title.
        assertEquals("Morning Chime", shown(infoDialog(), R.id.title_text));
    }

    @Test
    public void cancelledLookupNeverFillsTheNextOne() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        askTrackInfo("Local Radio");
        // Cancelling the loading dialog abandons the stream lookup before its task has run.
        managedDialog(DIALOG_LOADING).cancel();
        idle();
        askTrackInfo("Morning Chime");
        // The asset's answer first, then the cancelled stream lookup's.
        for (int i = held.size() - 1; i >= 0; i--) {
            held.get(i).run();
        }
        assertEquals("Morning Chime", shown(infoDialog(), R.id.title_text));
        // The title stays Morning Chime even though the cancelled lookup's task runs last, and
        // that lookup never reached the server.
        assertEquals(0, server.hits("/7.html"));
    }

    /** Turns the screen; the framework saves the open managed dialogs and restores them. */
    private void rotate() {
        // Adds the landscape qualifier, which stays for the rest of the test, then recreates the
        // activity through the controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
    }

    private static void tag(DataSource source, String title, String artist, String album, String year) {
        // Registers title, artist, album and year for one data source in the shadow retriever.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The first row showing this title, once the list shows it. */
    private View row(String title) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        View[] found = new View[1];
        host.settle(() -> {
            // Only laid-out children are scanned, so the poll repeats until the wanted row has
            // been laid out.
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                TextView rowTitle = list.getChildAt(i).findViewById(R.id.title);
                if (title.contentEquals(rowTitle.getText())) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        }, 20000);
        // Fails with the title when no row matched.
        assertTrue("no row " + title, found[0] != null);
        return found[0];
    }

    private AudioItem item(String title) {
        View row = row(title);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The row's adapter position picks the item from PlaylistAdapter, cast to AudioItem.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(row));
    }

    /** Row context menu -> Track info. */
    private void askTrackInfo(String title) {
        row(title).performLongClick();
        // The long press opens an AlertDialog whose entries are matched by their text against the
        // Track info string.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        String trackInfo = host.app.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < entries.getCount(); i++) {
            if (trackInfo.equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                // Idles the main looper so the work the click posted runs before returning.
                idle();
                return;
            }
        }
        // A menu without the entry fails the test.
        fail("no Track info entry");
    }

    /** The screen's dialog of this id (showDialog), null when it has none. */
    private Dialog managedDialog(int id) {
        // Reads the dialog the screen registered under this id through the activity's shadow.
        return shadowOf(controller.get()).getDialogById(id);
    }

    /** The screen's track-info dialog (layout audio_track_info), once it shows, the loading one closed. */
    private Dialog infoDialog() {
        Dialog[] dialog = new Dialog[1];
        // The assignment inside the condition keeps the latest lookup, so the assertions below can
        // say what was missing.
        host.settle(() -> (dialog[0] = managedDialog(DIALOG_TRACK_INFO)) != null
            && dialog[0].isShowing(), 10000);
        assertTrue("no track info dialog", dialog[0] != null && dialog[0].isShowing());
        // Checks that the info dialog has replaced the loading dialog.
        assertTrue("loading dialog still open", ShadowDialog.getShownDialogs().stream()
            .noneMatch(shown -> shown instanceof ProgressDialog && shown.isShowing()));
        assertTrue(dialog[0].findViewById(R.id.scrollview) instanceof ScrollView);
        return dialog[0];
    }

    /** Title, artist, album, year, description as shown; null for a hidden section. */
    private static List<String> fields(Dialog info) {
        return Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text),
            shown(info, R.id.album_text), shown(info, R.id.year_text), shown(info, R.id.description_text));
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // Null for any visibility but VISIBLE, so a GONE or INVISIBLE section reads as hidden.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
