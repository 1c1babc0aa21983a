package com.melrilia.anittaapps.apv;

final class Audio592139_ShowTrackInfoTask implements Runnable {
	final AudioItem item;

	final Audio592139 outer;

	Audio592139_ShowTrackInfoTask(Audio592139 audio592139, AudioItem item) {
		outer = audio592139;
		this.item = item;
	}

	/**
	 * This shows the dialog using only the item's title and description. Every other field is
	 * cleared first.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio592139.clearLoadingState(outer);
		Audio592139.resetTrackInfoView(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio592139.refreshTrackInfo(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
