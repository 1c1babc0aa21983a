/*
 * Drives the context-menu path that sets a track as the default ringtone, notification or alarm
 * sound, once for each of four screens. setUp starts the local audio server, mounts external
 * storage and records the actions of SetRingtoneService's local broadcasts in sent. Each test
 * launches the screen, picks an entry through choose(), and answers the write-settings and storage
 * dialogs or requests this raises. It then checks what was broadcast and which bytes each default
 * sound now holds. Permissions and storage state are set before choose(), and the main looper is
 * idled after each click or answer, so the screen's posted work has run before the next check.
 */
package com.melrilia.anittaapps.apv;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's context menu, on each
 * screen launched from its launcher entry, with AppHost running SetRingtoneService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SET = "com.melrilia.anittaapps.apv.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.melrilia.anittaapps.apv.SetRingtoneService.ERROR";

    /**
     * Each row names a screen and its activity class; the name is used only to label the run.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { "Audio592135", Audio592135.class }, { "Audio592137", Audio592137.class },
            { "Audio592138", Audio592138.class }, { "Audio592139", Audio592139.class } });
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Actions received since setUp, in arrival order. Tests compare the whole list, so an extra
     * broadcast fails them.
     */
    private final List<String> sent = new ArrayList<>();
    private LocalServer server;
    private AppHost host;
    private Activity screen;
    /**
     * The last storage request a test answered, kept so a later answer can check that a new
     * request was made, or a test can check that none was.
     */
    private ShadowActivity.PermissionsRequest answered;

    public RingtoneTest(String name, Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws IOException {
        server = LocalServer.start();
        host = new AppHost();
        // Mounted by default, so only the test that unmounts it reaches the no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // An IntentFilter matches only if every category on the intent is also in the filter, so
        // adding DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Null if LocalServer.start() threw in setUp.
        if (server != null) {
            server.close();
        }
    }

    /**
     * Opens the screen the way the launcher would. It then waits up to 20 seconds until both the
     * Local Radio and Evening Tune rows are bound, since the rows may appear only after setup
     * returns.
     */
    private void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(host.app, screenClass.getName());
        screen = Robolectric.buildActivity(screenClass, main).setup().get();
        assertTrue(host.settle(() -> row("Local Radio") != null && row("Evening Tune") != null, 20000));
    }

    /**
     * Searches only the rows the RecyclerView has laid out, matching by title text; returns null
     * if none matches yet.
     */
    private View row(String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Long-presses the row and returns its context menu's entries. */
    private List<String> menu(String title) {
        // The context menu shows as the latest framework AlertDialog, and its entries are read
        // from the list adapter as strings.
        assertTrue(row(title).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            entries.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return entries;
    }

    private void choose(String title, int entry) {
        // The entry is found by its text, not its position. indexOf gives -1 when the screen left
        // the entry out, and the assert stops the test there.
        int index = menu(title).indexOf(screen.getString(entry));
        assertTrue(index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // Idling runs what the click posted, such as the next dialog or the service start, before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The confirm dialog now showing: checks its message and answers it with a button or a cancel. */
    private void answer(int message, int button) {
        // The confirm dialog is the support-library AlertDialog, unlike the framework dialog the
        // context menu uses.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Passing 0 means cancel: the DialogInterface button constants are negative, so 0 never
        // names a button.
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCanWrite(boolean canWrite) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package, which decides whether the
        // app may change system settings; MODE_ERRORED refuses it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's storage permission request, which must have been made now. */
    private void answerStorageRequest(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The same request object as the one last answered would mean the screen did not ask
        // again.
        assertNotSame(answered, request);
        answered = request;
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        if (grant) {
            // The grant goes in before the result is delivered, so any permission check the screen
            // makes on the result agrees with it.
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    private boolean ringtoneServiceStarted() {
        // Looks through every service the app has started for SetRingtoneService, matched by class
        // name.
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void awaitSent(int count) {
        assertTrue(host.settle(() -> sent.size() >= count, 20000));
    }

    /** The bytes of the default sound of the type, or null when it has none. */
    private byte[] defaultSound(int type) throws IOException {
        // getActualDefaultRingtoneUri returns null when no default is set, which the tests read as
        // nothing set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (uri == null) {
            return null;
        }
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            // Reads the whole sound through the content resolver, for a byte-for-byte comparison
            // with the served file.
            return in.readAllBytes();
        }
    }

    @Test
    public void eachEntrySetsTheTrackAsDefaultSoundOfItsType() throws IOException {
        // Storage is granted up front, so each choice goes through with no permission step.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        launch();
        // All three defaults are expected to equal /chime.ogg, the one set from Evening Tune
        // included, so the local server must serve those same bytes for that track.
        byte[] chime = LocalServer.readResource("/chime.ogg");

        // Each awaitSent lets one copy finish before the next choice, so the three runs do not
        // overlap.
        choose("Morning Chime", R.string.audio_context_menu_ringtone);
        awaitSent(1);
        choose("Evening Tune", R.string.audio_context_menu_notification_sound);
        awaitSent(2);
        choose("Morning Chime", R.string.audio_context_menu_alarm_sound);
        awaitSent(3);

        assertEquals(Arrays.asList(SET, SET, SET), sent);
        assertArrayEquals(chime, defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(chime, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(chime, defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsShownAndTheRequestResumesOrIsCleared() throws IOException {
        // With write settings refused, a choice first shows the confirm dialog.
        setCanWrite(false);
        launch();

        // Back with it granted: on to the storage permission, then the sound is set.
        choose("Morning Chime", R.string.audio_context_menu_alarm_sound);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult system = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.intent.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), system.intent.getData());
        // The settings screen is started with request code 50; the last check in this test looks
        // for that code.
        assertEquals(50, system.requestCode);
        // The app op is allowed before the result comes back, so the screen's check on return
        // passes and it moves on to the storage request.
        setCanWrite(true);
        shadowOf(screen).receiveResult(system.intent, Activity.RESULT_OK, null);
        answerStorageRequest(true);
        awaitSent(1);
        assertEquals(Arrays.asList(SET), sent);
        assertArrayEquals(LocalServer.readResource("/chime.ogg"), defaultSound(RingtoneManager.TYPE_ALARM));

        // Back without it: the request is dropped, and a later result does not bring it back.
        setCanWrite(false);
        choose("Morning Chime", R.string.audio_context_menu_notification_sound);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        system = shadowOf(screen).getNextStartedActivityForResult();
        // RESULT_CANCELED while write settings is still refused drops the pending choice. Allowing
        // it and sending RESULT_OK afterwards must not bring the choice back.
        shadowOf(screen).receiveResult(system.intent, Activity.RESULT_CANCELED, null);
        setCanWrite(true);
        shadowOf(screen).receiveResult(system.intent, Activity.RESULT_OK, null);
        assertFalse(ringtoneServiceStarted());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // The confirm dialog's cancel button and a cancel open no system screen.
        setCanWrite(false);
        choose("Morning Chime", R.string.audio_context_menu_notification_sound);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        choose("Morning Chime", R.string.audio_context_menu_notification_sound);
        answer(R.string.write_settings_permission_request, 0);
        // peek leaves the queue as it is. No activity at all, or one with another code, both mean
        // the settings screen was not opened.
        ShadowActivity.IntentForResult latest = shadowOf(screen).peekNextStartedActivityForResult();
        assertTrue(latest == null || latest.requestCode != 50);
    }

    @Test
    public void refusedStoragePermissionSetsNothing() throws IOException {
        // Storage is not granted and no rationale is due yet, so the first choice goes straight to
        // the system request.
        launch();

        choose("Morning Chime", R.string.audio_context_menu_notification_sound);
        // Refused: nothing is set and no dialog follows.
        answerStorageRequest(false);

        // With a rationale due, the confirm dialog comes first: OK asks again, and its cancel
        // button and a cancel ask for nothing.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose("Morning Chime", R.string.audio_context_menu_alarm_sound);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(false);
        choose("Morning Chime", R.string.audio_context_menu_alarm_sound);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        choose("Morning Chime", R.string.audio_context_menu_alarm_sound);
        answer(R.string.file_save_permission_request, 0);
        // The request answered after the OK is still the last one, so neither the cancel button
        // nor a cancel asked again.
        assertSame(answered, shadowOf(screen).getLastRequestedPermission());

        assertFalse(ringtoneServiceStarted());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() {
        // Storage is granted, so each refusal below comes from the track or the storage state, not
        // the permission.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        launch();

        // A live stream is refused with a toast naming the sound type.
        choose("Local Radio", R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());

        // Unmounted storage refuses even a file track, again with a toast, and no service is
        // started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose("Morning Chime", R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());

        assertTrue(menu("Morning Chime").contains(screen.getString(R.string.audio_context_menu_ringtone)));
        // With no phone radio, the ringtone entry drops out of the menu.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(menu("Morning Chime").contains(screen.getString(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void aTrackThatCannotBeCopiedSendsErrorAndSetsNothing() throws IOException {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        launch();
        // A 404 with an empty body for the Evening Tune file makes the copy fail.
        server.answers.put("/audio/evening.ogg", new LocalServer.Answer(404, "text/plain", new byte[0]));

        choose("Evening Tune", R.string.audio_context_menu_notification_sound);
        awaitSent(1);

        // Only ERROR is broadcast, with no SET, and the notification default stays unset.
        assertEquals(Arrays.asList(ERROR), sent);
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }
}
