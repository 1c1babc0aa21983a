package com.melrilia.anittaapps.apv;

import android.widget.Toast;

final class Audio592137_TrackInfoErrorTask implements Runnable {
    final Audio592137      this$0;

    Audio592137_TrackInfoErrorTask(Audio592137 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long failure toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.melrilia.anittaapps.apv.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
