package com.melrilia.anittaapps.apv;

/**
 * This class shows the track info dialog with only the item's title
 * and description
 */
final class ItemRefreshTask implements Runnable
{
	final Audio592138 activity;
	final AudioItem item;
	
	ItemRefreshTask(final Audio592138 activity,final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		// This fills the same fields as TrackInfoCallback does with a null result, but resets
		// the dialog's scroll before the fields.
		activity.removeDialog(Audio592138.DIALOG_TRACK_INFO_LOADING);
    	activity.clearTrackInfoState();
		activity.resetTrackInfoDialog();
    	activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio592138.DIALOG_TRACK_INFO_DISPLAY);	
	}
}
