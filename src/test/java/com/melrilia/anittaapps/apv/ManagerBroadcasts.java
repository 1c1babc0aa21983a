/*
 * Registers for five broadcast actions of one named playlist manager and turns each broadcast
 * heard into a line. The line holds the action's last dotted part, then the extras sorted by key
 * with EXTRA removed, then whatever the note supplier returns. Tests read heard to see what the
 * manager answered, and close stops the listening.
 */
package com.melrilia.anittaapps.apv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;


import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Hears a playlist manager's local broadcasts and writes each down as its last name part and
 * its extras, e.g. "PLAYLIST_NOT_LOADED FILENAME=a.json STATUS=NOT_FOUND", followed by a note.
 */
final class ManagerBroadcasts extends BroadcastReceiver implements AutoCloseable {
    /**
     * This prefix is stripped from extra keys, so a line shows FILENAME rather than the full key.
     */
    static final String EXTRA = "com.melrilia.anittaapps.apv.PlaylistManager.extra.";

    /**
     * Copy-on-write, so a test can read the list while lines are being added.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    private final Context context;
    private final Supplier<String> note;

    /** managerName: the part before ".PlaylistManager" in its actions, e.g. "Audio592135". */
    ManagerBroadcasts(Context context, String managerName, Supplier<String> note) {
        this.context = context;
        this.note = note;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.melrilia.anittaapps.apv." + managerName + ".PlaylistManager.broadcast." + name);
        }
        // Needed so that broadcasts sent with the default category match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        if (intent.getExtras() != null) {
            // Sorting the keys keeps each line's order the same from run to run.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
            }
        }
        // The note is appended with no space, so a supplier that wants one must include it.
        heard.add(line + note.get());
    }

    @Override
    public void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
