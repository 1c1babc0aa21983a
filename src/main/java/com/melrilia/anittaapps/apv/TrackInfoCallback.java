package com.melrilia.anittaapps.apv;

/**
 * This class handles the {@link TrackInfo} when the callback notifies it
 * with the artist, album, and release year
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audio592138 activity;
	final AudioItem item;
	
	TrackInfoCallback(final Audio592138 activity,final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows the track info dialog for the item
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo result) 
	{
		// DIALOG_TRACK_INFO_LOADING is removed before DIALOG_TRACK_INFO_DISPLAY is shown.
		activity.removeDialog(Audio592138.DIALOG_TRACK_INFO_LOADING);
    	activity.clearTrackInfoState();
    	activity.trackInfoTitle = item.title;

		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
		if(result != null)
		{
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoDialog();
		// The dialog opens only after every field and the header are set.
		activity.showDialog(Audio592138.DIALOG_TRACK_INFO_DISPLAY);		
	}
}
