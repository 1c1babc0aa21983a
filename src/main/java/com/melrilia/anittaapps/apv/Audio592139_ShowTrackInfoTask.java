/*
 * A Runnable that shows an item's track info using only its own title and description, blanking
 * artist, album, year and shoutcast. It removes dialog 3, resets the view, refreshes the owner's
 * fields and then shows dialog 2.
 */
package com.melrilia.anittaapps.apv;

final class Audio592139_ShowTrackInfoTask implements Runnable {
	final AudioItem item;

	final Audio592139 owner;

	Audio592139_ShowTrackInfoTask(Audio592139 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio592139.clearLoadingState(owner);
		Audio592139.resetTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio592139.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
