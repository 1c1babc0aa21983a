package com.melrilia.anittaapps.apv;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows an error message when the track info cannot be retrieved.
 */
final class TrackInfoErrorTask implements Runnable
{
	private final Activity owner;

	TrackInfoErrorTask(Activity owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Removes the same dialog the success paths remove before showing the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
