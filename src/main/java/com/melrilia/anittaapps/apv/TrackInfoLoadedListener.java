/*
 * Replaces the loading dialog of Audio592135 with the track info dialog once details arrive: the
 * title and description come from the AudioItem, while artist, album and year come from the
 * fetched details.
 */
package com.melrilia.anittaapps.apv;

/**
 * Shows the track info dialog once the track details have been fetched.
 */
final class TrackInfoLoadedListener implements TrackInfoListener
{
	private final Audio592135 owner;
	private final AudioItem item;

	TrackInfoLoadedListener(Audio592135 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo details)
	{
		owner.removeDialog(Audio592135.DIALOG_LOADING_TRACK_INFO);

		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null details still shows the dialog, with empty artist, album and year.
		if (details != null)
		{
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;

		owner.resetTrackInfoDialog();

		owner.showDialog(Audio592135.DIALOG_TRACK_INFO);
	}
}
