/*
 * Runnable for Audio592139 that removes dialog 3, then shows a long toast that track info could
 * not be loaded.
 */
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
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
