/*
 * Callback that, once track info has loaded, closes the getting-track-info dialog and shows the
 * track info dialog for one AudioItem. Title and description come from the item, and artist, album
 * and year come from the loaded TrackInfo.
 */
package com.melrilia.anittaapps.apv;

final class Audio592137_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio592137      owner;
    final AudioItem        item;

    Audio592137_TrackInfoLoadedListener(Audio592137 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Callback received when the track info has been loaded.
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(Audio592137.GETTING_TRACK_INFO_DIALOG_ID);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank as in
        // Audio592137_ShowTrackInfoTask.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        // The flag is set before showDialog(TRACK_INFO_DIALOG_ID) so the dialog is built in the
        // showing state.
        owner.showingTrackInfo = true;
        // Reset runs after the fields are filled and the flag is set, the reverse of
        // ShowTrackInfoTask's order.
        owner.resetTrackInfoDialog();
        owner.showDialog(Audio592137.TRACK_INFO_DIALOG_ID);
    }
}
