/*
 * A callback that fills the owner's track-info fields once a lookup finishes. Artist, album and
 * year come from the TrackInfo, or are blanked when it is null. Title and description always come
 * from the item. Unlike the show task, it resets the view after refreshing, before it shows dialog
 * 2.
 */
package com.melrilia.anittaapps.apv;

final class Audio592139_TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;

	final Audio592139 owner;

	Audio592139_TrackInfoLoadedListener(Audio592139 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio592139.clearLoadingState(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio592139.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio592139.resetTrackInfoView(owner);
		owner.showDialog(2);
	}
}
