package com.melrilia.anittaapps.apv;

import android.widget.Toast;

/** 
 * This class tells the user that the track info couldn't be fetched
 */
final class TrackInfoErrorTask implements Runnable
{
	final Audio592138 activity;
	
	TrackInfoErrorTask(final Audio592138 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run() 
	{
		// Dialog 3 is dismissed before the toast, as in the other track info tasks.
		activity.removeDialog(3);
		Toast.makeText(activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
