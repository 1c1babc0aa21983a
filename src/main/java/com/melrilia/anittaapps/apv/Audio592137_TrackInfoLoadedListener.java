package com.melrilia.anittaapps.apv;

final class Audio592137_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio592137      this$0;
    final AudioItem        val$item;

    Audio592137_TrackInfoLoadedListener(Audio592137 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    // Callback received when the track info has been loaded.
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The old dialog and state are cleared first, so fields from a previous track never show.
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings rather than null when no track info came back.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoFields();
        // The flag is set before showDialog(2) so the dialog is built in the showing state.
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoDialog();
        this$0.showDialog(2);
    }
}
