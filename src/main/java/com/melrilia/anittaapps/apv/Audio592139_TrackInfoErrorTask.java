package com.melrilia.anittaapps.apv;

import android.widget.Toast;

final class Audio592139_TrackInfoErrorTask implements Runnable {
	final Audio592139 outer;

	Audio592139_TrackInfoErrorTask(Audio592139 audio592139) {
		outer = audio592139;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The duration argument 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
