package com.melrilia.anittaapps.apv;

import android.widget.Toast;

final class Audio592139_TrackInfoErrorTask implements Runnable {
	final Audio592139 owner;

	Audio592139_TrackInfoErrorTask(Audio592139 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The duration argument 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
