package com.melrilia.anittaapps.apv;

/**
 * Shows the track info dialog with the item's title and description only.
 */
final class ShowTrackInfoTask implements Runnable
{
	private final Audio592135 owner;
	private final AudioItem item;

	ShowTrackInfoTask(Audio592135 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same as TrackInfoLoadedListener with null details, except that resetTrackInfoDialog runs
		// before the fields are set.
		owner.removeDialog(Audio592135.DIALOG_LOADING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio592135.DIALOG_TRACK_INFO);
	}
}
