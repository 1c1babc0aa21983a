package com.melrilia.anittaapps.apv;

final class Audio592139_TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;

	final Audio592139 outer;

	Audio592139_TrackInfoLoadedListener(Audio592139 audio592139, AudioItem item) {
		outer = audio592139;
		this.item = item;
	}

	/**
	 * A null trackInfo still opens the dialog, with artist, album and year left empty. Title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio592139.clearLoadingState(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio592139.refreshTrackInfo(outer);
		outer.showingTrackInfo = true;
		Audio592139.resetTrackInfoView(outer);
		outer.showDialog(2);
	}
}
