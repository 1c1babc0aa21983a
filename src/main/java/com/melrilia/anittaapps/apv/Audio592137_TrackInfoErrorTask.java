package com.melrilia.anittaapps.apv;

import android.widget.Toast;

final class Audio592137_TrackInfoErrorTask implements Runnable {
    final Audio592137      owner;

    Audio592137_TrackInfoErrorTask(Audio592137 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The GETTING_TRACK_INFO_DIALOG_ID dialog is removed before the long failure toast is
        // shown.
        owner.removeDialog(Audio592137.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, com.melrilia.anittaapps.apv.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
