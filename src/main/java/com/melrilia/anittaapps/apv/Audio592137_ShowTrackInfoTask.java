/*
 * Runnable that replaces the getting-track-info dialog with the track info dialog for one
 * AudioItem. It fills the dialog from the item's title and description only, leaving artist,
 * album, year and shoutcast blank.
 */
package com.melrilia.anittaapps.apv;

final class Audio592137_ShowTrackInfoTask implements Runnable {
    final Audio592137      owner;
    final AudioItem        item;

    Audio592137_ShowTrackInfoTask(Audio592137 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Shows the track info dialog without artist, album and year
    @Override
    public final void run() {
        owner.removeDialog(Audio592137.GETTING_TRACK_INFO_DIALOG_ID);
        owner.clearTrackInfoState();
        // Here the dialog is reset before the fields are filled, unlike the loaded listener, which
        // resets after.
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio592137.TRACK_INFO_DIALOG_ID);
    }
}
